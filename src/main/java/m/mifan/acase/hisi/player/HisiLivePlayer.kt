/*
 * Plays a live video stream from a URL onto a SurfaceHolder through HiCamPlayer, and starts only
 * once the surface exists. startPlay records the URL and, if the surface is ready, hands
 * _startPlay to a single worker thread; otherwise the surface-created callback replays the
 * request. _startPlay rebuilds and prepares the player under the object lock, then retries with
 * one-second pauses while playback has not begun. Releasing, through release() or the surface
 * being destroyed, sets isRelease, which stops further retries until the next startPlay clears it.
 */
package m.mifan.acase.hisi.player

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceHolder
import com.hisilicon.camplayer.HiCamPlayer
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class HisiLivePlayer(private val surfaceHolder: SurfaceHolder) {
    /**
     * One thread, so at most one start-and-retry sequence runs at a time.
     */
    private var playThread: ExecutorService = Executors.newFixedThreadPool(1)
    private var player: HiCamPlayer? = null
    private var surfaceEnable: Boolean = false
    private var videoUrl: String = ""
    /**
     * True when a start was requested before the surface existed, so surfaceCreated replays it
     * with videoUrl.
     */
    private var delayPlay: Boolean = false
    /**
     * Only logs; nothing here affects retries or playback.
     */
    private val listener = object : HiCamPlayer.HiCamPlayerStateListener {
        override fun onASRChange(player: HiCamPlayer?) {
        }

        override fun onBufferingUpdate(player: HiCamPlayer?, percent: Int) {
        }

        override fun onError(player: HiCamPlayer?, msg: String, extra: Int) {
            Log.d("123->", "HiCamPlayer error=$msg")
        }

        override fun onFinish(player: HiCamPlayer?) {
        }

        override fun onStateChange(player: HiCamPlayer?, state: HiCamPlayer.HiCamPlayerState?) {
            when (state) {
                HiCamPlayer.HiCamPlayerState.HICAMPLAYER_STATE_IDLE -> {
                    Log.d("123->", "HiCamPlayer State=HICAMPLAYER_STATE_IDLE")
                }

                HiCamPlayer.HiCamPlayerState.HICAMPLAYER_STATE_PREPARED -> {
                    Log.d("123->", "HiCamPlayer State=HICAMPLAYER_STATE_PREPARED")
                }

                HiCamPlayer.HiCamPlayerState.HICAMPLAYER_STATE_PLAY -> {
                    Log.d("123->", "HiCamPlayer State=HICAMPLAYER_STATE_PLAY")
                }

                HiCamPlayer.HiCamPlayerState.HICAMPLAYER_STATE_PAUSE -> {
                    Log.d("123->", "HiCamPlayer State=HICAMPLAYER_STATE_PAUSE")
                }

                HiCamPlayer.HiCamPlayerState.HICAMPLAYER_STATE_STOP -> {
                    Log.d("123->", "HiCamPlayer State=HICAMPLAYER_STATE_STOP")
                }

                HiCamPlayer.HiCamPlayerState.HICAMPLAYER_STATE_ERROR -> {
                    Log.d("123->", "HiCamPlayer State=HICAMPLAYER_STATE_ERROR")
                }

                else -> {
                }
            }
        }
    }

    init {
        surfaceHolder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                surfaceEnable = false
                // The player cannot keep drawing on a destroyed surface, and this also sets
                // isRelease, stopping pending retries. Playback does not resume when the surface
                // returns unless a start is still pending.
                _releasePlayer()
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
                surfaceEnable = true
                if (delayPlay) {
                    delayPlay = false
                    this@HisiLivePlayer.startPlay(videoUrl)
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

        })
    }

    /**
     * Set before the task is queued and cleared once _startPlay, with all its retries, returns;
     * while set, startPlay calls are dropped without updating videoUrl.
     */
    @Volatile
    private var playThreadWorking = false

    /**
     * 开始播放
     */
    fun startPlay(url: String) {
        // Cleared first so that a play after release or surface loss may retry again.
        isRelease = false
        if (url.length == 0 || playThreadWorking) {
            return
        }

        videoUrl = url
        delayPlay = true
        if (!surfaceEnable) {
            return
        }

        delayPlay = false
        playThreadWorking = true
        // release() shut the worker down; a later start gets a new one.
        if (playThread.isShutdown) playThread = Executors.newFixedThreadPool(1)
        playThread.execute {
            _startPlay(url)
            playThreadWorking = false
        }
    }

    /**
     * 停止播放
     */
    fun stopPlay() {
        player?.stop()
    }

    /**
     * 释放
     */
    fun release() {
        // After shutdownNow the worker accepts no further tasks; a later startPlay makes a new
        // one.
        playThread.shutdownNow()
        _releasePlayer()
    }


    private
    var retryPlayCount: Int = 0

    private fun _startPlay(url: String, retry: Boolean = true) {
        try {
            // Held while the player is built and prepared, so _releasePlayer on the main thread
            // waits instead of releasing it under the worker.
            synchronized(this) {
                // An existing player is released and replaced rather than reused, so each attempt
                // starts from a new instance.
                if (player == null) {
                    player = HiCamPlayer()
                    player!!.setHiCamPlayerListener(listener)
                } else {
                    player?.release()
                    player = null
                    player = HiCamPlayer()
                    player!!.setHiCamPlayerListener(listener)
                }

                player?.let {
                    it.reset()
                    it.setDataSource(url)
                    it.setDisplay(surfaceHolder)
                    it.prepare()
                    it.start()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Retry up to five times while the player is missing or not playing
            if ((player == null || player?.isPlaying == false) && !isRelease) {
                // Failures seen at counts 0 through 4 each sleep and retry, so five retries follow
                // the first attempt; the check after the fifth retry sees 5, resets the counter
                // and gives up.
                if (retryPlayCount > 4) {
                    retryPlayCount = 0
                    println("========play retry:reset")
                } else {
                    println("========play retry:$retryPlayCount")
                    // SystemClock.sleep ignores interruption, so shutdownNow does not cut this
                    // pause short.
                    SystemClock.sleep(1000)
                    // The next attempt plays videoUrl, the latest requested address, and recurses
                    // on the worker thread, unless the player was released during the pause.
                    retryPlayCount++
                    if (!isRelease) _startPlay(videoUrl)
                }
            }
        }


    }

    @Volatile
    private var isRelease = false
    /**
     * Locks the same monitor as the block in _startPlay, so a release waits for an in-progress
     * build and prepare to finish.
     */
    @Synchronized
    private fun _releasePlayer() {
        isRelease = true
        player?.release()
        player = null
    }

    @Suppress("unused")
    fun getBitmap():Bitmap?{
        var bitmap:Bitmap? = null
        try {
            val buf = ByteBuffer.allocateDirect(1024 * 1024 * 100)
            Log.d("123->","frameInfo=${player?.getRecordVideo(buf)}");
            val options = BitmapFactory.Options()
            // The decoder returns 1/8 of the width and height, for example 1920x1080 becomes
            // 240x135.
            options.inSampleSize = 8
            bitmap = BitmapFactory.decodeByteArray(buf.array(), 0, buf.array().size, options)
        }catch (e:Exception){
            e.printStackTrace()
        }

        return bitmap
    }
}
