/*
 * Offers a choice of date-time display formats, each labeled with the current moment rendered in
 * that format, plus an automatic entry. init must run first because it sets the Event, fills
 * timeList and reports the active label. loadPreferences then wraps timeList in a ListPreference.
 * setDateFormat applies a choice to App and reports the new label while toggling the loading
 * callback. Calling init again appends another six entries to timeList.
 */
package cn.renvofen.zs.ui.setting

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import cn.renvofen.caeuicore.TIME_FORMAT_DEFAULT
import cn.renvofen.caeuicore.TIME_FORMAT_FIVE
import cn.renvofen.caeuicore.TIME_FORMAT_FOUR
import cn.renvofen.caeuicore.TIME_FORMAT_ONE
import cn.renvofen.caeuicore.TIME_FORMAT_THREE
import cn.renvofen.caeuicore.TIME_FORMAT_TWO
import cn.renvofen.zs.App
import cn.renvofen.zs.R
import cn.renvofen.zs.ui.camera.CaseViewModelEvent
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import m.mifan.acase.core.preferences.Entry
import m.mifan.acase.core.preferences.ListPreference
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.ResultFeedback
import m.mifan.acase.core.viewmodel.CaseViewModel

class SettingViewModel(
    lifecycleOwner: LifecycleOwner,
    context: Context
) : CaseViewModel(lifecycleOwner, context), Preference.PreferenceChangeEvent {
    private lateinit var event: Event
    lateinit var dateFormat: SimpleDateFormat
    lateinit var dateFormat1: SimpleDateFormat
    lateinit var dateFormat2: SimpleDateFormat
    lateinit var dateFormat3: SimpleDateFormat
    lateinit var dateFormat4: SimpleDateFormat
    /**
     * Positions 0 to 5 follow the TIME_FORMAT constants in the order they are added in init, and
     * setDateFormat picks labels by these indexes.
     */
    var timeList=mutableListOf<Entry>()

    fun init(event: Event) {
        this.event = event
        dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        dateFormat1 = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        dateFormat2 = SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
        dateFormat3 = SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
        dateFormat4 = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
        val automaticLabel = context.resources.getString(R.string.automatic_following_anguage)
        val entry = Entry(automaticLabel, TIME_FORMAT_DEFAULT.toString())
        // One Date serves every label, so all five sample strings show the same instant.
        val date = Date()
        val entry1 = Entry(dateFormat.format(date), TIME_FORMAT_ONE.toString())
        val entry2 = Entry(dateFormat1.format(date), TIME_FORMAT_TWO.toString())
        val entry3 = Entry(dateFormat2.format(date), TIME_FORMAT_THREE.toString())
        val entry4 = Entry(dateFormat3.format(date), TIME_FORMAT_FOUR.toString())
        val entry5 = Entry(dateFormat4.format(date), TIME_FORMAT_FIVE.toString())
        timeList.add(entry)
        timeList.add(entry1)
        timeList.add(entry2)
        timeList.add(entry3)
        timeList.add(entry4)
        timeList.add(entry5)
        // Starts as the automatic label and is replaced by the name of the entry whose value
        // equals App's current format; if none matches, the automatic label is reported.
        var entryName = context.resources.getString(R.string.automatic_following_anguage)
        for (entry in timeList) {
            var timeFormat = App.sInstance.currentTimeFormat.toString()
            if (entry.value.equals(timeFormat)) {
                entryName=entry.name
            }
        }
        event.onUpdateDateFormat(entryName)
    }

    fun loadPreferences() {
        val title = context.resources.getString(R.string.cam_setting_time_format)
        val listPreference = ListPreference(
            title,
            timeList.toTypedArray(),
            App.sInstance.currentTimeFormat.toString()
        )
        this.event.onLoadPreferences(listPreference)
    }

    fun setDateFormat(listPreference: ListPreference) {
        scope.launch {
            event.onLoading(true)
            // Keeps the loading state up for half a second before the change is applied.
            delay(500)
            // Maps the chosen value to the label at the same position; for example,
            // TIME_FORMAT_TWO gives entries[2].name. Any unlisted value falls to entries[5], and a
            // non-numeric value makes toInt throw.
            var dateTime = when(listPreference.entryValue.toInt()){
                TIME_FORMAT_DEFAULT,-> listPreference.entries[0].name
                TIME_FORMAT_ONE,-> listPreference.entries[1].name
                TIME_FORMAT_TWO,-> listPreference.entries[2].name
                TIME_FORMAT_THREE,-> listPreference.entries[3].name
                TIME_FORMAT_FOUR,-> listPreference.entries[4].name
                else -> listPreference.entries[5].name
            }
            App.sInstance.updateCurrentTimeFormat(
                listPreference.entryValue.toInt()
            )
            event.onUpdateDateFormat(dateTime)
            event.onLoading(false)
        }
    }

    /**
     * Preference changes arriving through this callback are ignored.
     */
    override fun onPreferenceChange(
        preference: Preference,
        restore: Boolean,
        resultFeedback: ResultFeedback?
    ) {

    }

    /**
     * Callbacks to the view; onUpdateDateFormat receives a display label, not a format code.
     */
    interface Event : CaseViewModelEvent {


        fun onLoadPreferences(list: ListPreference)


        fun onUpdateDateFormat(dateTime: String)
    }
}
