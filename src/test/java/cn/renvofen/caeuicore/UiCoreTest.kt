/*
 * Robolectric checks of the UI core helpers. They cover codec detection from the shadow codec
 * list, the repeated-tap guard that reads fastClickArray, reading back the status bar helper's
 * colour, the disk cache key of GlideRoundTransform, writing a crash through LogEx, and the thread
 * that Wi-Fi signal listeners run on. Each test builds its own state on the shared application
 * context, and the last two tests drive LogEx and WifiStatusObserver singletons.
 */
package cn.renvofen.caeuicore

import android.content.Context
import android.media.MediaCodecList
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import cn.renvofen.caeuicore.ex.fastClickArray
import cn.renvofen.caeuicore.ex.printNavigationBarColor
import cn.renvofen.caeuicore.ex.statusBar
import cn.renvofen.caeuicore.ex.unFastClick
import cn.renvofen.caeuicore.wifi.WifiStatusObserver
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
@Config(application = UiApplication::class)
class UiCoreTest {

    /**
     * The Robolectric application, which the Config annotation makes a UiApplication.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun anHevcDecoderListedAfterTheAvcEncoderIsFound() {
        // Builds a shadow codec whose only capability is one video format of the given mime at
        // 1920 by 1080, with the same encoder flag on the info and on the capabilities.
        fun codec(name: String, encoder: Boolean, mime: String) = MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1080)).setIsEncoder(encoder).setColorFormats(intArrayOf(21)).build())
            .build()
        ShadowMediaCodecList.addCodec(codec("OMX.qcom.video.encoder.avc", true, MediaFormat.MIMETYPE_VIDEO_AVC))
        ShadowMediaCodecList.addCodec(codec("OMX.qcom.video.decoder.hevc", false, MediaFormat.MIMETYPE_VIDEO_HEVC))
        // Checks that both codecs are listed before the detection runs, so a failure below points
        // at checkMediaCodec and not at the setup.
        assertEquals(2, MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.size)
        // checkMediaCodec has to run before isSupportH265Codec is read. The HEVC decoder is added
        // after the AVC encoder, so the scan has to go past the first entry.
        MediaCodeEx.checkMediaCodec()
        assertTrue(MediaCodeEx.isSupportH265Codec())
    }

    @Test
    fun aGuardedTapRunsOnceTheOtherViewsLastTapIsOld() {
        // The view's id is the key under which fastClickArray holds its last tap, as the rounds
        // below set it.
        val view = View(context).apply { id = 7001 }
        val now = System.currentTimeMillis()
        var runs = 0
        // Each round sets this view's own last tap back to 5 s ago, so only the other view's entry
        // changes between rounds.
        fastClickArray[7001] = now - 5000
        fastClickArray.remove(7002) // the other view was never tapped
        // Round one has no entry for the other view.
        view.unFastClick(7002) { runs++ }
        fastClickArray[7001] = now - 5000
        fastClickArray[7002] = now - 10000 // tapped before this view
        // Round two: the other view's tap is older than this view's.
        view.unFastClick(7002) { runs++ }
        fastClickArray[7001] = now - 5000
        fastClickArray[7002] = System.currentTimeMillis() // tapped just now
        // Round three: the other view was tapped just now. Only two of the three rounds may run
        // the block, and the name points to this one as the blocked round.
        view.unFastClick(7002) { runs++ }
        assertEquals(2, runs)
    }

    @Test
    fun aTransparentNavigationBarColorIsRead() {
        // setup creates, starts and resumes the activity, so its window is in place before
        // statusBar changes it.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Sets the window colours that printNavigationBarColor reads back on the next line.
        activity.statusBar()
        // The transparent colour the helper set is parsed without an "Unknown color" exception.
        printNavigationBarColor(activity)
    }

    @Test
    fun roundedCornersOfEachRadiusHaveTheirOwnDiskCacheKey() {
        // Feeds whatever the transform writes into a fresh SHA-256 digest and compares the bytes
        // as a list, because arrays compare by identity.
        fun key(radius: Float) = MessageDigest.getInstance("SHA-256").apply { GlideRoundTransform(radius).updateDiskCacheKey(this) }.digest().toList()
        assertEquals(key(10f), key(10f))
        assertFalse(key(10f) == key(20f))
        // Compared with the digest of no input, this proves the transform writes something into
        // the key.
        assertFalse(key(10f) == MessageDigest.getInstance("SHA-256").digest().toList())
    }

    @Test
    fun aCrashIsInTheLogFileWhenTheHandlerReturns() {
        LogEx.initLog(context, "UiCoreTest", true, false)
        // Empties the log first, so the text check below sees only this crash.
        LogEx.clearLog()
        // The log pool's threads are all busy, as they may be at a crash.
        val busy = CountDownLatch(1)
        // These tasks wait on the latch, so any work queued to LogEx.threadPool after them cannot
        // run yet. The assertion passes only if the handler writes the crash before it returns.
        repeat(3) { LogEx.threadPool.execute { busy.await() } }
        try {
            // The handler is called directly on the test thread, so no real crash or thread death
            // takes place.
            CatchException().uncaughtException(Thread.currentThread(), IllegalStateException("crash for the log"))
            assertTrue(LogEx.getLogFile().exists() && LogEx.getLogFile().readText().contains("crash for the log"))
        } finally {
            // Releasing the latch in finally frees the blocked tasks even when the assertion
            // fails, so they do not keep holding the pool's threads after this test.
            busy.countDown()
        }
    }

    @Test
    fun wifiSignalListenersAreCalledOnTheMainThread() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // init registers the network callbacks that the worker thread below calls.
        WifiStatusObserver.instance.init(context)
        val onMain = mutableListOf<Boolean>()
        // Records for each call whether it ran on the main looper.
        WifiStatusObserver.instance.addWifiRSSIListener(activity) { onMain += Looper.myLooper() == Looper.getMainLooper() }
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).setSignalStrength(-50).build()
        // Calls every registered callback from a separate thread. join makes sure the calls have
        // ended before the main looper is idled.
        thread { shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), capabilities) } }.join()
        // Runs what the observer posted to the main looper. Without this, the list stays empty.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true), onMain)
    }
}
