/*
 * Builds the preference rows for a camera settings screen from a map of menu items and a map of
 * current values keyed by command. loadForXMLAndRaw first requires the given raw resource to parse
 * as JSON with a "preferences" array. It then walks each menu item, reads the item's current
 * value, and lets toPreferencesByXml choose a preference class from the item's UI type string.
 * Each result goes through baseSet with the command and title before it is collected.
 */
package m.mifan.acase.hisi

import android.content.Context
import android.util.Log
import m.mifan.acase.core.preferences.DialogPreference
import m.mifan.acase.core.preferences.Entry
import m.mifan.acase.core.preferences.HeaderPreference
import m.mifan.acase.core.preferences.InputPreferences
import m.mifan.acase.core.preferences.ListPreference
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.PreferenceBuilder
import m.mifan.acase.core.preferences.ResetPreference
import m.mifan.acase.core.preferences.SDCardPreference
import m.mifan.acase.core.preferences.SeekBarPreference
import m.mifan.acase.core.preferences.StoragePreference
import m.mifan.acase.core.preferences.SwitchPreference
import org.json.JSONObject

class HsPreferenceBuilder(
    context: Context,
    mapValues: MutableMap<String, String>,
    private val mapMenuItems: MutableMap<String, HsMenuItem>,
    private val sdcardSize: Long
) :
    PreferenceBuilder(context, mapValues) {

    // 格式化菜单key
    private fun formatMenuKey(key: String): String {
        // Keys that already contain a dot pass through unchanged, as does app_version. Three short
        // names get fixed capitalised forms, and any other key gets the prefix, so "Loop" becomes
        // "Camera.Menu.Loop".
        return when {
            key.contains(".") || key == "app_version" -> key
            key == "Imageres" -> "Camera.Menu.ImageRes"
            key == "Videores" -> "Camera.Menu.VideoRes"
            key == "Gsensor" -> "Camera.Menu.GSensor"
            else -> "Camera.Menu.$key"
        }
    }

    // 获取key对应的值
    fun getValue(cmd: String): String {
        // A command with no stored value gives an empty string, which toPreferencesByXml then
        // reads as progress 0 or a switch turned off.
        return mapValues[cmd] ?: ""
    }

    // 从raw资源读取配置
    fun loadForXMLAndRaw(id: Int, mapMenuItems: MutableMap<String, HsMenuItem>): List<Preference> {
        // Any failure opening or reading the raw resource, such as an unknown id, returns an empty
        // list instead of throwing.
        val json: String = try {
            context.resources.openRawResource(id).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            return emptyList()
        }
        val jsonObject = try {
            JSONObject(json)
        } catch (e: Exception) {
            return emptyList()
        }

        // The parsed JSON only acts as a gate here: without a preferences array nothing is built,
        // and the array's contents are not read further.
        jsonObject.optJSONArray("preferences") ?: return emptyList()

        val result: MutableList<Preference> = mutableListOf()
        // Output order follows the passed map's iteration order, so a LinkedHashMap keeps the menu
        // in insertion order.
        for (key in mapMenuItems.keys) {
            val item = mapMenuItems[key] ?: continue
            val ui = item.uiKey
            val cmd = item.cmd
            val title = item.name
            val value = getValue(cmd)
            // jsonItem is null on this path, so UIInput rows never have config applied here.
            val preference = toPreferencesByXml(ui, cmd, title, value, item.list, null)
            result.add(preference.baseSet(cmd, title))
        }
        return result
    }
    // 根据控件类型创建preference
    private fun toPreferencesByXml(
        ui: String, cmd: String, title: String,value: String,itemList:List<Entry>,
        jsonItem: JSONObject?
    ): Preference {
        Log.d("123->","toPreferencesByXml  title=$title  ui=$ui  cmd=$cmd  value=$value")
        // 处理基本控件
        when (ui) {
            "UIHeader" -> {
                return HeaderPreference(title)
            }

            "UIProgress" -> {
                // Non-numeric text falls back to 0 and the maximum is fixed at 100, so "45" places
                // the bar at 45 of 100.
                val valueInt = value.toIntOrNull() ?: 0
                return SeekBarPreference(title, 100, valueInt)
            }

            "UIInput" -> {
                val preference = InputPreferences(title, value)

                if (jsonItem != null) {
                    preference.config(jsonItem)
                }

                return preference
            }

            "UIStorage" -> {
                val preference = StoragePreference("1", "")
                // The row kept is the object returned by baseSetDescription, titled by
                // getTitle(cmd) rather than by the item name.
                val preference2 = preference.baseSetDescription(cmd, getTitle(cmd))
                preference2.summary = value
                return preference2
            }

            "UIText" -> {
                val preference = Preference()
                preference.summary = value
                return preference
            }

            "UISwitch" -> {
                val currentItem = mapMenuItems[cmd]
                println("asgdaysfgasyfjgas ${currentItem?.list}")
                // Exactly "ON" or "OFF" keeps ON/OFF as the on/off pair, and anything else uses
                // 1/0. The switch is checked only for "ON" or "1", so lowercase "off" gets a 1/0
                // switch turned off.
                return when(value){
                    "ON", "OFF" -> {
                        SwitchPreference("ON", "OFF", value == "ON" || value == "1")
                    }

                    else -> {
                        SwitchPreference("1", "0", value == "ON" || value == "1")
                    }
                }
            }
            "UIAction" -> {
                return DialogPreference("", "", "")
            }
            "UIList" -> {
                // This lookup uses the constructor's menu map, not the map passed to
                // loadForXMLAndRaw. Each option name is translated by getText for display while
                // its raw value is kept, and no match or an empty list gives no entries.
                val currentItem = mapMenuItems[cmd]

                val entries = when {
                    currentItem != null && currentItem.list.isNotEmpty() -> {
                        currentItem.list.map {
                            Entry(getText(it.name), it.value)
                        }.toTypedArray()
                    }
                    else -> {
                        arrayOf()
                    }
                }

                return ListPreference(title, entries, value)
            }
            "UIReset" -> return ResetPreference(title, value, "")
            "UISDFormat" -> {
                val preference = SDCardPreference(title, value, "")
                preference.summary = value
                return preference
            }
        }

        // Unrecognised UI types, including an empty one, become a plain Preference.
        return Preference()
    }

    override fun toPreferences(
        ui: String, cmd: String, title: String,
        value: String, jsonItem: JSONObject
    ): Preference {
        TODO("Not yet implemented")
    }

    // 处理开关: 根据当前值确定开关的开/关值
    private fun parseSwitchByValue(switchValue:String): Pair<String, String> {
        // The match is a case-insensitive substring test, so "Off" gives ON/OFF and "1" gives 1/0,
        // but any text containing "on", such as "Monitor", also picks ON/OFF.
        return if (switchValue.contains("on", true) || switchValue.contains("off", true)) {
            Pair("ON", "OFF")
        } else {
            Pair("1", "0")
        }
    }

    // 处理时制开关: 根据当前值确定开关的开/关值
    private fun parseHourSwitchByValue(switchValue:String): Pair<String, String> {
        // The first element is the on value, so a matching value such as "12h" gives 24H as on and
        // 12H as off.
        return if (switchValue.contains("12H", true) || switchValue.contains("24H", true)) {
            Pair("24H", "12H")
        } else {
            Pair("1", "0")
        }
    }

}
