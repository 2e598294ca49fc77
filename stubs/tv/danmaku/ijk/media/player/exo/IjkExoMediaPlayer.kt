// Stand-in for IJKPlayer's IjkExoMediaPlayer (the ExoPlayer-backed IMediaPlayer): plays nothing;
// uses AbstractMediaPlayer's clock and source check and starts only when start() is called.
package tv.danmaku.ijk.media.player.exo

import android.content.Context
import tv.danmaku.ijk.media.player.AbstractMediaPlayer

/**
 * IMediaPlayer on ExoPlayer; [context] is taken as by the real player and not needed here.
 */
class IjkExoMediaPlayer(@Suppress("UNUSED_PARAMETER") context: Context) : AbstractMediaPlayer()
