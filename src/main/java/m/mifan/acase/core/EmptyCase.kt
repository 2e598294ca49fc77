/*
 * Provides a do-nothing Case whose overrides return null, false, empty collections, blank strings,
 * default Result objects or Chip.None, so callers can hold a Case without a connected device. The
 * only member that yields data is the two-argument getMediaFiles, which builds a page of
 * placeholder media. The other getMediaFiles overloads return empty lists.
 */
package m.mifan.acase.core

import android.content.Context
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.hisi.DeviceAttr

class EmptyCase : Case() {
    override suspend fun refreshCamState() {}
    override suspend fun connectTo(): DeviceInfo? = null
    override fun checkSdcard(): Boolean = false
    override fun createPlayerDelegate(): LiveViewPlayer.Delegate? = null
    override fun getVideoPreviewUrl(): String = ""
    override suspend fun getBatteryInfo(): BatteryInfo? = null
    override suspend fun getCameraId(): String = ""
    override suspend fun getDeviceAttr(): DeviceAttr? = null
    override suspend fun getDeviceWorkState(): WorkState? = null
    override suspend fun getResolution(mode: String): String = ""
    override suspend fun getSdcardInfo(): SdcardInfo? = null
    override suspend fun getWifiInfo(): WifiInfo? = null
    override suspend fun syncTime() {}
    override fun getWorkModeList(): Array<WorkMode> = emptyArray()
    override suspend fun capture(mode: WorkMode, work: Boolean): Boolean = false
    override fun getChip(): Chip = Chip.None
    override suspend fun record(mode: WorkMode, work: Boolean): Boolean = false

    /**
     * Ignores type and page, so every call returns the same 21 entries. They are built from one
     * remote thumbnail whose address also serves as the path, stamped with the current time.
     */
    override suspend fun getMediaFiles(type: Int, page: Int): List<Media> {
        val media = Media()
        media.thumbUrl =
            "http://i2.hdslb.com/bfs/archive/1808cdd9100aebc15b3c889d71755072dc475bdf.jpg"
        media.path = media.thumbUrl

        media.date = System.currentTimeMillis()
        return ArrayList<Media>().apply {
            // All 21 slots reference the single Media instance, so changing one entry, for example
            // through switchShot, changes every entry.
            repeat(21) {
                add(media)
            }
        }
    }

    override suspend fun getMediaFiles(type: Int, page: Int, rearDir: Boolean): List<Media> =
        emptyList<Media>()

    override suspend fun getMediaFiles(
        type: Int,
        page: Int,
        rearDir: Boolean,
        firstRequest: Boolean,
    ): List<Media> = emptyList<Media>()

    override suspend fun deleteMediaFile(path: String): Boolean = false
    override suspend fun deleteMediaFiles(paths: List<String>): Map<String, Boolean> =
        emptyMap<String, Boolean>()

    /**
     * Setters and device actions below report through a default-constructed Result without
     * contacting any device.
     */
    override suspend fun setParameterValue(mode: String, name: String, value: String): Result =
        Result()

    override suspend fun setParameterValue(name: String, value: String): Result =
        Result()

    override suspend fun getParameterValues(mode: String): Map<String, String> =
        emptyMap<String, String>()

    override suspend fun setWorkMode(mode: WorkMode): Result = Result()
    override suspend fun getParameterList(
        mode: String,
        context: Context,
    ): List<Preference> = emptyList<Preference>()

    override suspend fun formatSDCard(): Result = Result()
    override suspend fun reset(): Result = Result()
    override suspend fun setWifiInfo(name: String, password: String): Result = Result()
    /**
     * Both report false, the same answer as capture and record give.
     */
    override suspend fun checkStopWorking(): Boolean = false
    override suspend fun resetWorkMode(): Boolean = false
    override suspend fun formatSDCard(id: String): Result = Result()

    override fun isResolutionParameter(name: String): Boolean = false

    /**
     * Nothing is held, so release has nothing to free.
     */
    override fun release() {}
}
