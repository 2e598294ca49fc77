/*
 * Application subclass that sets up media storage and the Hawk key-value store at startup, exposes
 * itself through a static instance, and persists a time-format choice under TIME_FORMAT_KEY. It
 * also resolves a usable date pattern from the system settings.
 */
package cn.renvofen.caeuicore

import android.app.Application
import android.provider.Settings
import cn.renvofen.caeuicore.album.MediaStorage
import com.orhanobut.hawk.Hawk
import java.text.SimpleDateFormat
import java.util.Date

open class UiApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        MediaStorage.init(this)
        instance = this
        // Hawk must be built before the read below, because the time format is loaded from it.
        Hawk.init(this).build()
        currentTimeFormat = Hawk.get(TIME_FORMAT_KEY, TIME_FORMAT_DEFAULT)
    }

    // Always re-reads the stored value before returning it
    var currentTimeFormat: Int = TIME_FORMAT_DEFAULT
        get() {
            field = Hawk.get(TIME_FORMAT_KEY, TIME_FORMAT_DEFAULT)
            return field
        }
        private set

    /**
     * Writes only to storage; currentTimeFormat picks up the new value on its next read.
     */
    fun updateCurrentTimeFormat(type: Int) {
        Hawk.put(TIME_FORMAT_KEY, type)
    }

    fun getSystemDefaultDateFormat(): String {
        val defaultFormat = "yyyy/MM/dd HH:mm:ss"
        var systemDefaultFormat = try {
            Settings.System.getString(contentResolver, Settings.System.DATE_FORMAT)
        } catch (e: Exception) {
            defaultFormat
        }
        if (systemDefaultFormat.isNullOrEmpty())
            systemDefaultFormat = defaultFormat
        // The pattern is tried on the current time; if SimpleDateFormat rejects it, the fixed
        // default is returned instead.
        try {
            val sdf = SimpleDateFormat(systemDefaultFormat)
            val date = Date()
            date.time = System.currentTimeMillis()
            sdf.format(date)
            return systemDefaultFormat
        } catch (e:Exception) {
            return defaultFormat
        }
    }

    companion object {

        @JvmStatic
        lateinit var instance: UiApplication
    }
}

const val TIME_FORMAT_KEY = "timeFormat"
const val TIME_FORMAT_ONE = 0x2222
const val TIME_FORMAT_TWO = 0x3333
const val TIME_FORMAT_THREE = 0x4444
const val TIME_FORMAT_FOUR = 0x5555
const val TIME_FORMAT_FIVE = 0x6666
const val TIME_FORMAT_DEFAULT = 0x1111
