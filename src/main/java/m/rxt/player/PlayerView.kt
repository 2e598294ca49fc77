/*
 * A video view that plays media through an IjkExoMediaPlayer onto a SurfaceView, with overlay
 * controls. setDataSource resets the player and prepares it asynchronously. The prepared listener
 * starts playback and marks the view as playing. Tapping the view shows or hides the controls and
 * starts or stops the controller's once-a-second time updates, and the seek bar goes through the
 * controller's seek steps. The two flags isPlaying and controlView decide which buttons are
 * visible. Losing the surface pauses playback, and a new surface resumes it through the play
 * button.
 */
package m.rxt.player

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import java.io.IOException
import m.rxt.ijklibrary.R
import tv.danmaku.ijk.media.player.AbstractMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import tv.danmaku.ijk.media.player.exo.IjkExoMediaPlayer

class PlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Created once in init. Every listener below is attached to this one instance.
     */
    private val player: AbstractMediaPlayer

    private var _enableFullscreenButton: Boolean = false

    /**
     * True while the time texts and seek bar are shown. playOrPause only swaps the play and pause
     * buttons when this is true.
     */
    private var controlView: Boolean = false

    private lateinit var playerController: IjkPlayerController

    /**
     * Holds the value from the last playOrPause call, not a reading from the player.
     * setControlViewDisplay and surfaceDestroyed both use it.
     */
    private var isPlaying: Boolean = false

    private var needAutoResumePlay: Boolean = false

    /**
     * Looked up on every access, so these only work after the layout is inflated in init.
     */
    private val surfaceView: SurfaceView get() = findViewById(R.id.surfaceView)
    private val loadingView: View get() = findViewById(R.id.loadingView)
    private val playButton: View get() = findViewById(R.id.playButton)
    private val pauseButton: View get() = findViewById(R.id.pauseButton)
    private val positionTextView: TextView get() = findViewById(R.id.positionTextView)
    private val durationTextView: TextView get() = findViewById(R.id.durationTextView)
    private val seekBar: SeekBar get() = findViewById(R.id.seekBar)
    private val viewError: View get() = findViewById(R.id.viewError)

    init {
        player = IjkExoMediaPlayer(context)

        // conf only runs when the player is an IjkMediaPlayer.
        if (player is IjkMediaPlayer) {
            conf(player)
        }

        LayoutInflater.from(context).inflate(R.layout.view_ijk_lib_player, this, true)

        // Must follow inflate, because the listeners attach to the inflated child views.
        initView()
    }

    private fun initView() {
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(
                holder: SurfaceHolder, format: Int, width: Int, height: Int
            ) {
                // Runs on every surface change, so a recreated surface is bound to the player
                // again.
                player.setSurface(holder.surface)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                try {
                    player.pause()
                    // Marks that playback should resume once a new surface exists, if it was playing.
                    needAutoResumePlay = isPlaying
                } catch (e: Exception) {
                    println("=========================================")
                    e.printStackTrace()
                }
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
                if (needAutoResumePlay) {
                    needAutoResumePlay = false
                    // Goes through the play button's click handler, so the UI state, the
                    // controller and the hiding of the controls follow the same path as a user
                    // tap.
                    playButton.performClick()
                }
            }
        })

        // prepareAsync finishes here. Playback starts right away and the loading view is hidden.
        player.setOnPreparedListener {
            player.start()
            loadingView.visibility = View.GONE
            playOrPause(true)
        }

        // Marks playback stopped and shows the error view. Returns false, which reports the error
        // as not handled.
        player.setOnErrorListener { mp, what, extra ->
            playOrPause(false, true)
            false
        }

        // Progress is the controller's 0..100 percentage, and onSeek reads the seek bar back on
        // the same scale.
        playerController = IjkPlayerController(player, object : IjkPlayerController.Event {

            override fun onUpdateTimeText(position: String, duration: String, progress: Int) {
                positionTextView.text = position
                durationTextView.text = duration
                seekBar.progress = progress

            }
        })

        // Tapping the view toggles the controls. The time updates run only while the controls are
        // visible.
        setOnClickListener {
            setControlViewDisplay(!controlView)
            if (controlView) {
                playerController.onShow()
            } else {
                playerController.onHide()
            }
        }

        // Sets the playing state while the controls are still showing, then starts the player
        // (which stops the updates) and hides the controls.
        playButton.setOnClickListener {
            playOrPause(true)
            playerController.play()
            setControlViewDisplay(false)
        }

        pauseButton.setOnClickListener {
            playOrPause(false)
            playerController.pause()
        }

        // Shows the controls with the play button. The controller then pauses, seeks to 0 and
        // reports position 0.
        player.setOnCompletionListener {
            playOrPause(false)
            setControlViewDisplay(true)
            seekBar.progress = 0
            playerController.onCompletion()
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Programmatic progress updates from onUpdateTimeText also land here with fromUser
                // false. Ignoring them keeps those updates from causing seeks.
                if (fromUser) {
                    playerController.onSeek(progress)
                }
            }

            // The controller pauses playback and records whether it was playing, and onSeekStop
            // resumes from that record.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                playerController.onSeekStart()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                playerController.onSeekStop()
            }
        })
    }

    @Throws(IOException::class)
    fun setDataSource(path: String) {
        // reset lets a new source replace an earlier one. prepareAsync returns at once, and
        // playback begins in the prepared listener.
        player.reset()
        player.dataSource = path
        player.prepareAsync()
    }

    fun enableFullscreenButton() {
        _enableFullscreenButton = true
    }

    /**
     * Both getters pass the player's values straight through, in milliseconds.
     */
    fun getPosition(): Long {
        return player.currentPosition
    }

    fun getDuration(): Long {
        return player.duration
    }

    interface Event {

        fun onPlayStatus(play: Boolean)

        fun onFullscreenClickHandler(full: Boolean)
    }

    /**
     * Optional. If set, it is told the play state on every playOrPause call, including errors.
     */
    var playEvent: Event? = null

    /**
     * The error flag only makes viewError visible.
     */
    private fun playOrPause(play: Boolean, error: Boolean = false) {
        isPlaying = play
        if (controlView) {
            playButton.visibility = if (play) View.GONE else View.VISIBLE
            pauseButton.visibility = if (play) View.VISIBLE else View.GONE
        }
        playEvent?.onPlayStatus(play)
        if (error) {
            viewError.visibility = View.VISIBLE
        }
    }

    /**
     * Only the button that matches isPlaying is shown or hidden. For example, playing with display
     * false hides the pause button and leaves the play button as it is.
     */
    private fun setControlViewDisplay(display: Boolean) {
        positionTextView.visibility = if (display) View.VISIBLE else View.GONE
        durationTextView.visibility = if (display) View.VISIBLE else View.GONE
        seekBar.visibility = if (display) View.VISIBLE else View.GONE

        if (isPlaying) {

            pauseButton.visibility = if (display) View.VISIBLE else View.GONE
        } else {
            playButton.visibility = if (display) View.VISIBLE else View.GONE
        }
        controlView = display
    }

    fun release() {
        // Stopping the controller removes its repeating runnable, so no further position reads are
        // posted.
        player.release()
        playerController.release()
    }

    // Low-latency options for ijkplayer; the set is applied twice
    fun conf(player: IjkMediaPlayer) {
        // Format, player and codec options for ijkplayer, set through setOption during init,
        // before any data source is given.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "max_delay", 0)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reorder_queue_size", 0)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer")
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 0)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 0)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "sync", "ext")
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "avioflags", "direct")

        // The second set repeats the first without avioflags.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "max_delay", 0)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reorder_queue_size", 0)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer")
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 0)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 0)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "sync", "ext")
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1)
    }
}
