// Stand-in for IJKPlayer's IjkMediaPlayer: plays nothing; keeps the options it is given and uses
// AbstractMediaPlayer's clock and source check. "start-on-prepared" (player category) starts
// playback by itself once prepared unless it is set to 0.
package tv.danmaku.ijk.media.player

/**
 * The ffmpeg-based player. Options are kept per category until reset.
 */
class IjkMediaPlayer : AbstractMediaPlayer() {

    private val options = HashMap<String, String>()
    private var screenOnWhilePlaying = false

    /** Bit rate of the stream in bit/s; 0 since nothing is read. */
    val bitRate: Long
        get() = 0L

    override val startOnPrepared: Boolean
        get() = options["$OPT_CATEGORY_PLAYER:start-on-prepared"] != "0"

    fun setOption(category: Int, name: String, value: String?) {
        options["$category:$name"] = value.orEmpty()
    }

    fun setOption(category: Int, name: String, value: Long) {
        options["$category:$name"] = value.toString()
    }

    fun setScreenOnWhilePlaying(screenOn: Boolean) {
        screenOnWhilePlaying = screenOn
    }

    /** Also drops the options, which must be set again before the next source. */
    override fun reset() {
        super.reset()
        options.clear()
    }

    companion object {
        const val OPT_CATEGORY_FORMAT = 1
        const val OPT_CATEGORY_CODEC = 2
        const val OPT_CATEGORY_SWS = 3
        const val OPT_CATEGORY_PLAYER = 4
    }
}
