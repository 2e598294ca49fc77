/*
 * Builds settings Preference objects for the camera from UI descriptors, reading current values
 * and option lists from HisiProtocol with blocking calls. The work mode is fetched once during
 * construction and reused for every value and option lookup. So the builder reflects the mode at
 * creation time, and construction itself performs a network request. toPreferences maps the ui
 * string to a Preference subtype, with a plain Preference for anything not listed.
 */
package m.mifan.acase.hisi

import android.content.Context
import android.util.Log

import org.json.JSONObject

import m.mifan.acase.core.preferences.ActionPreference
import m.mifan.acase.core.preferences.Entry
import m.mifan.acase.core.preferences.HeaderPreference
import m.mifan.acase.core.preferences.ListPreference
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.PreferenceBuilder
import m.mifan.acase.core.preferences.ResetPreference
import m.mifan.acase.core.preferences.SDCardPreference
import m.mifan.acase.core.preferences.SwitchPreference

class HisiPreferenceBuilder(
    private val version: String,
    context: Context,
    mapValues: Map<String, String>,
    private val protocol: HisiProtocol
) : PreferenceBuilder(context, mapValues) {
    private var mode: String = protocol.getWorkModeSync()

    override fun getCurrentValue(key: String): String {
        return protocol.getParameterValueSync(mode, key)
    }

    override fun toPreferences(ui: String, cmd: String, title: String, value: String, jsonItem: JSONObject): Preference {
        when (ui) {
            "UIList" -> {
                val items = protocol.getParameterItemsSync(mode, cmd)
                Log.d("123->", "getParameterItemsSync=${items}")
                // Entries parsed from jsonItem take precedence; the device's capability list is
                // used only when they are empty.
                var list = parseItems(jsonItem)
                if (list.isEmpty() && items != null) {
                    list = Array(items.size) {
                        val itemCmd = items[it]
                        // The item value is also the text key, except that VOLTAGE_PROTECT adds
                        // _num and PARKING_MODE gets a description key with _content, e.g. item ON
                        // looks up ON_content.
                        val text = if (cmd == "VOLTAGE_PROTECT") itemCmd + "_num" else itemCmd
                        val desc = if (cmd == "PARKING_MODE") itemCmd + "_content" else ""
                        Entry(getText(text), itemCmd, getText(desc))
                    }
                }
                return ListPreference(title, list, value)
            }

            "UIText" -> {
                val preference = Preference()
                // fw_version shows the version passed to the constructor instead of the stored
                // value.
                preference.summary = if (cmd == "fw_version") version else value
                return preference
            }

            "UIReset" -> {
                return ResetPreference(title, "", "")
            }

            "UISDFormat" -> {
                return SDCardPreference(title, "", "")
            }

            "UISwitch" -> {
                val switchValues = parseSwitch(jsonItem)
                return SwitchPreference(switchValues.first, switchValues.second, value == switchValues.first)
            }

            "UIHeader" -> {
                return HeaderPreference(title)
            }

            "UIAction" -> {
                return ActionPreference()
            }

            else -> {

            }
        }
        return Preference()
    }
}
