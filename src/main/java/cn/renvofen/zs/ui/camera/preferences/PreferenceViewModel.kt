/*
 * Runs a device settings screen against the active case: it loads the parameter list, handles each
 * user change, pushes firmware files and restores the recording state when the screen closes.
 * `init` must run first, because every other method reports through the `Event` it stores. Device
 * work runs in `scope` coroutines, and results return to the view only through `Event` callbacks.
 * A loading or progress indicator is shown before each job and hidden on every exit path.
 * `onPreferenceChange` is the entry point for edits: it sends some keys to view editors and sends
 * the rest to `setPreference`, which writes them to the device.
 */
package cn.renvofen.zs.ui.camera.preferences

import android.content.Context
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import cn.renvofen.caeuicore.LogEx
import cn.renvofen.zs.R
import cn.renvofen.zs.ui.camera.CaseViewModelEvent
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.WorkMode
import m.mifan.acase.core.preferences.AboutPreference
import m.mifan.acase.core.preferences.ActionPreference
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.ResetPreference
import m.mifan.acase.core.preferences.ResultFeedback
import m.mifan.acase.core.preferences.SDCardPreference
import m.mifan.acase.core.preferences.StoragePreference
import m.mifan.acase.core.preferences.UploadPreference
import m.mifan.acase.core.upload.Callback
import m.mifan.acase.core.viewmodel.CaseViewModel
import m.mifan.acase.hisi.HisiCase
import m.mifan.acase.mstare.MsCase

/**
 * Also acts as the preference change listener, so the views bound to the loaded preferences call
 * back into `onPreferenceChange`.
 */
class PreferenceViewModel(lifecycleOwner: LifecycleOwner, context: Context) : CaseViewModel(lifecycleOwner, context), Preference.PreferenceChangeEvent {

    /**
     * Reading this before `init` throws `UninitializedPropertyAccessException`.
     */
    private lateinit var event: Event
    /**
     * Set after each successful write from `case.isResolutionParameter` for the written key.
     */
    private var needChangeWorkMode: Boolean = false

    fun init(event: Event) {
        this.event = event
        loadPreferences()
    }

    fun loadPreferences() {
        // The spinner is turned off in `invokeOnCompletion`, which runs whether the job succeeds,
        // fails or is cancelled.
        event.onLoading(true)
        scope.launch {

            // For a `HisiCase` active case, work mode 9 is set before the parameter list is read.
            if (CaseManager.activeCase is HisiCase)
                case.setWorkMode(WorkMode(9))

            val list = case.getParameterList("", context)
            event.onLoadPreferences(list)
            // Keeps the spinner up for another 500 ms after the list is delivered.
            delay(500)
        }.invokeOnCompletion { cause ->
            cause?.printStackTrace()
            event.onLoading(false)
            // A cancelled job also has a non-null cause (a `CancellationException`), so
            // cancellation shows the same failure message as an error.
            if (cause != null) {
                event.onShowMessage(cn.renvofen.caeuicore.R.string.case_ui_core_operation_failed)
                cause.printStackTrace()
            }
        }
    }

    private fun setPreference(preference: Preference) {
        println("==============setPreference:cmd=${preference.key} ,value=${preference.setValue}")
        // An empty key stops here unless the preference is an `SDCardPreference`, whose key goes
        // straight to `formatSDCard`.
        if (preference.key.isEmpty() && preference !is SDCardPreference) return

        // Firmware upload only asks the view to pick a file; the transfer itself happens later in
        // `uploadFile` or `uploadFileByByte`.
        if (preference is UploadPreference) {
            event.onActionSelectFile()   // 更新固件
            return
        }
        event.onLoading(true)

        scope.launch {
            // Only a successful format or reset sets this flag, because those change the device so
            // much that the whole list must be rebuilt.
            var refChanged = false
            val result = if (preference is SDCardPreference) {
                case.formatSDCard(preference.key).apply {
                    refChanged = success
                }
            } else if (preference is ResetPreference) {
                //恢复出厂
                case.reset().apply {
                    refChanged = success
                }
            } else
                case.setParameterValue(preference.key, preference.setValue)
            if (result.success.not()) {
                // `restore()` runs on every failure, before any message is chosen.
                preference.restore()
                event.onLoading(false)
                if (case is HisiCase && preference is ResetPreference) {
                    event.onShowMessage(R.string.text_setReset_success)
                    return@launch
                }
                event.onShowMessage(cn.renvofen.caeuicore.R.string.case_ui_core_operation_failed)
                return@launch
            }
            // Key "9129" also updates the case's speed unit: value "0" gives "KMH", and any other
            // value gives "MPH".
            if (preference.key == "9129") {
                when (preference.setValue) {
                    "0" -> {
                        case.speedUnit = "KMH"
                    }
                    else -> {
                        case.speedUnit = "MPH"
                    }
                }
            }
            println("ashfjkashfiasfhu ${preference.key}  ${preference.setValue}")
            // After a format or reset, the list is reloaded and the resolution for the current
            // work mode is applied again, because the device state may have changed.
            if (refChanged) {
                val list = case.getParameterList("", context)
                event.onLoadPreferences(list)
                val resolution = case.getResolution(case.currentWorkMode.value)
                case.resolutionChange(resolution, case.currentWorkMode.key)
            }
            needChangeWorkMode = case.isResolutionParameter(preference.key)
            delay(500)
            event.onLoading(false)
        }
    }

    fun uploadFile(file: File) {
        event.onShowProgress(true, 0f)
        scope.launch {
            try {
                // 过滤一些非升级文件
                if (file.length() <= 0 || !(file.name.endsWith(".bin", true) || file.name.endsWith(".zip", true) || file.name.endsWith(".rar", true) || file.name.endsWith(".txt", true))) {
                    event.onShowProgress(false, 0f)
                    event.onShowMessage(R.string.text_file_error)
                    return@launch
                }
                val result = case.updateFirmware(file, object : Callback {
                    override fun onWriteProgress(writeSize: Long, length: Long) {
                        // Converting to float before dividing avoids integer division; for
                        // example, 512 of 2048 bytes gives 25.0 rather than 0.
                        val percent = writeSize / length.toFloat() * 100
                        Log.d("123->", "UpdatePreference writeSize=${writeSize}" + "  length=${length}" + "  percent=${percent}")
                        LogEx.logTag("UpdatePreference writeSize=${writeSize}" + "  length=${length}" + "  percent=${percent}", "ota")
                        scope.launch {
                            withContext(Dispatchers.Main) {
                                // Progress is only forwarded while the written count does not
                                // exceed the total, so the bar stays at or below 100.
                                if (writeSize <= length)
                                    event.onShowProgress(true, (writeSize / length.toFloat()) * 100)
                            }
                        }
                    }
                })
                // A `first` value of 0 means success. On failure, an empty `second` is shown as a
                // missing SD card, and any other text as a general failure.
                if (result.first.toInt() == 0) {
                    scope.launch {
                        withContext(Dispatchers.Main) {
                            event.onShowProgress(false, 100f)
                            event.onShowMessage(R.string.text_upload_success)
                            // The file is deleted only when its path lies under the app's external
                            // cache directory. If that directory is null, the path is compared
                            // with a fixed string instead.
                            if (file.absolutePath.contains(context.externalCacheDir?.absolutePath
                                        ?: "1231")) {
                                file.delete()
                            }
                        }
                    }
                } else {
                    event.onShowProgress(false, 0f)
                    if (result.second.isEmpty())
                        event.onShowMessage(R.string.text_no_sdcard)
                    else
                        event.onShowMessage(cn.renvofen.caeuicore.R.string.case_ui_core_operation_failed)
                    if (file.absolutePath.contains(context.externalCacheDir?.absolutePath
                                ?: "1231")) {
                        file.delete()
                    }
                    Log.d("123->", "UpdatePreference failed=${result.second}")
                    LogEx.logTag("UpdatePreference failed=${result.second}", "ota")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                event.onShowProgress(false, 0f)
                event.onShowMessage(cn.renvofen.caeuicore.R.string.case_ui_core_operation_failed)
            }
        }
    }

    /**
     * Follows the same steps as `uploadFile`, but takes bytes already in memory, so there is no
     * file to delete afterwards.
     */
    fun uploadFileByByte(byteArray: ByteArray, fileName: String) {
        event.onShowProgress(true, 0f)
        scope.launch {
            try {
                // Uses the same filter as `uploadFile`, but tests an empty array and the given
                // name instead of a file's length and name.
                if (byteArray.isEmpty() || !(fileName.endsWith(".bin", true) || fileName.endsWith(".zip", true) || fileName.endsWith(".rar", true) || fileName.endsWith(".txt", true))) {
                    event.onShowProgress(false, 0f)
                    event.onShowMessage(R.string.text_file_error)
                    return@launch
                }
                val result = case.updateFirmwareByByte(byteArray, fileName, object : Callback {
                    override fun onWriteProgress(writeSize: Long, length: Long) {
                        Log.d("123->", "UpdatePreference writeSize=${writeSize}" + "  length=${length}")
                        scope.launch {
                            withContext(Dispatchers.Main) {
                                if (writeSize <= length)
                                    event.onShowProgress(true, (writeSize / length.toFloat()) * 100)
                            }
                        }
                    }
                })
                if (result.first.toInt() == 0) {
                    scope.launch {
                        withContext(Dispatchers.Main) {
                            event.onShowProgress(false, 100f)
                            event.onShowMessage(R.string.text_upload_success)
                        }
                    }
                } else {
                    event.onShowProgress(false, 0f)
                    if (result.second.isEmpty())
                        event.onShowMessage(R.string.text_no_sdcard)
                    else
                        event.onShowMessage(cn.renvofen.caeuicore.R.string.case_ui_core_operation_failed)
                    Log.d("123->", "UpdatePreference failed=${result.second}")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                event.onShowProgress(false, 0f)
                event.onShowMessage(cn.renvofen.caeuicore.R.string.case_ui_core_operation_failed)
            }
        }
    }

    /**
     * Runs when the screen closes. It stops playback, puts the device back into case work mode 1
     * and recording, then calls `onFinish` after an 800 ms pause.
     */
    fun destroy() {
        scope.launch {
            event.onLoading(true)
            case.playbackSetting(false)
            // Any case that is not an `MsCase` starts recording in case work mode 1 only when it
            // is not already recording. A `HisiCase` active case first gets work mode 10.
            if (case !is MsCase) {
                if (CaseManager.activeCase is HisiCase)
                    case.setWorkMode(WorkMode(10))
                if (case.isRecording().not())
                    case.record(case.getWorkModeByCase(1), true)
            } else {
                // An `MsCase` asks the device for its state and switches to case work mode 1 and
                // records only when the reported mode key is not 1; a null state counts as not
                // mode 1.
                val state = case.getDeviceWorkState()
                val isWorkModeOne = state?.mode?.key == 1
                if (isWorkModeOne.not()) {
                    case.setWorkMode(case.getWorkModeByCase(1)).success
                    case.record(case.getWorkModeByCase(1), true)
                }
            }
            delay(800)
            event.onLoading(false)
            event.onFinish()
        }
    }

    override fun onPreferenceChange(preference: Preference, restore: Boolean, resultFeedback: ResultFeedback?) {
        println("====  onPreferenceChange  preference.key=${preference.key}")
        // Known keys open editors in the view and never reach the device from here. Only the final
        // `else` branch calls `setPreference`.
        when (preference.key) {
            "wifikey", "WiFiPassWd" -> {
                event.onActionClickWifiPassword(preference)
            }
            "Net.WIFI_AP.CryptoKey" -> {
                event.onActionClickWifiPassword(preference)
            }
            "3004" -> {
                event.onActionClickWifiPassword(preference)
            }
            "WiFiSSID", "wifissid" -> {
                event.onActionClickWifiName(preference)
            }
            "3003" -> {
                event.onActionClickWifiName(preference)
            }
            "Net.WIFI_AP.SSID" -> {
                event.onActionClickWifiName(preference)
            }
            "pref_device_storage" -> event.onActionClickStorage()
            "pref_about_the_device" -> event.onActionClickAboutDevice()
            else -> {
                if (preference is ActionPreference) {
                    // Both tests use lowercase substrings and are independent, so a key containing
                    // both "wifissid" and "wifip" would open both editors.
                    if (preference.key.toLowerCase().contains("wifissid")) {
                        event.onActionClickWifiName(preference)
                    }
                    if (preference.key.toLowerCase().contains("wifip")) {
                        event.onActionClickWifiPassword(preference)
                    }
                } else if (preference is AboutPreference)
                    event.onActionClickAboutDevice(preference)
                else if (preference is StoragePreference) {
                    // When an eMMC is present and `cardSize` is above 1, the user picks a card
                    // first, and `changeCardToStorage` continues with the chosen type.
                    if (case.hasEMM && case.cardSize > 1) {
                        event.onSelectEMMCCard(preference)
                    } else
                        event.onActionClickStorage(preference)
                } else
                    setPreference(preference)
            }
        }
    }

    /**
     * Switches the storage card, hides the spinner, waits 300 ms, then opens the storage screen
     * for the given `type`.
     */
    fun changeCardToStorage(preference: StoragePreference, type: Int) {
        event.onLoading(true)
        scope.launch {
            case.switchEMMCCard(type)
            event.onLoading(false)
            delay(300)
            event.onActionClickStorage(preference, type)
        }

    }

    /**
     * Implemented by the view. The two overloads of `onActionClickAboutDevice` and of
     * `onActionClickStorage` serve fixed keys (no argument) and typed preferences (with one).
     */
    interface Event : CaseViewModelEvent {
        fun onLoadPreferences(list: List<Preference>)

        fun onActionClickAboutDevice(preference: AboutPreference)

        fun onActionClickAboutDevice()

        fun onActionClickStorage()

        /**
         * `type` defaults to 1 when the storage screen is opened directly from
         * `onPreferenceChange` rather than after a card choice.
         */
        fun onActionClickStorage(preference: StoragePreference, type:Int = 1)

        fun onSelectEMMCCard(preference: StoragePreference)

        fun onActionClickWifiName(preference: Preference)

        fun onActionClickWifiPassword(preference: Preference)

        fun onActionSelectFile()

        fun onFinish()

        /**
         * `percent` runs from 0 to 100. With `show` false, it is 100 on success and 0 on failure
         * or rejection.
         */
        fun onShowProgress(show: Boolean, percent: Float)
    }
}
