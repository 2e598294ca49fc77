/*
 * Builds the settings screen's list of Preference objects for this camera family from a menu
 * description held in mapMenuItems, keyed by item id. loadForMenuXml walks that map, reads each
 * item's current value through getCurrentValue, and passes ui type, id, title and value to
 * toXmlPreferences, which picks a Preference subclass for each ui string. getCurrentValue first
 * turns short keys into full "Camera.Menu." names, so menu ids and the stored values line up.
 * toPreferences is the override for items given as JSONObject: it makes the same per-type choice
 * but takes entries, limits and tips from the JSON item. version, given at construction, is shown
 * for the "fw_version" text item and by the JSON About item.
 */
package m.mifan.acase.mstare

import android.content.Context
import android.util.Log

import m.mifan.acase.core.preferences.AboutPreference
import m.mifan.acase.core.preferences.ActionPreference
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
import m.mifan.acase.core.preferences.UploadPreference

import org.json.JSONObject

class MsPreferenceBuilder(
    private val version: String,
    context: Context,
    mapValues: Map<String, String>,
    private val mapMenuItems: Map<String, MsMenu>,
) : PreferenceBuilder(context, mapValues) {

    /**
     * Every value lookup goes through formatMenuKey first, so "Videores" reads
     * "Camera.Menu.VideoRes" from mapValues and a key that is already full passes unchanged.
     */
    override fun getCurrentValue(key: String) = super.getCurrentValue(formatMenuKey(key))

    fun loadForMenuXml(): List<Preference> {
        val result = mutableListOf<Preference>()
        // Output order follows the iteration order of mapMenuItems' keys; the `?: continue` only
        // satisfies the nullable get, since each key comes from the same map.
        for (key in mapMenuItems.keys) {
            val itemMenu = mapMenuItems[key] ?: continue
            val ui = itemMenu.uiType
            val cmd = itemMenu.id
            val title = itemMenu.title
            // Headers, actions and items with an empty id carry no value and skip the lookup, so
            // they get "".
            val value = if (cmd.isNotEmpty() && ui != "UIHeader" && ui != "UIAction") getCurrentValue(cmd) else ""
            val description = itemMenu.itemMenu.description
            val preference = toXmlPreferences(ui, cmd, title, value, itemMenu)
            // The choice between baseSetDescription and baseSet rests on the nested itemMenu's
            // description, not on the outer item's; both get the same id and title.
            result.add(
                if (description.isNotEmpty() && description != "")
                    preference.baseSetDescription(cmd, title)
                else
                    preference.baseSet(cmd, title)
            )
        }
        return result
    }

    /**
     * Example: "Imageres" becomes "Camera.Menu.ImageRes", "SD0" becomes "Camera.Menu.SD0", and
     * "Camera.Menu.UIMode" is returned as is. Only the exact spellings "Videores" and "Imageres"
     * are renamed.
     */
    private fun formatMenuKey(key: String) = when {
        key.startsWith("Camera.Menu.") -> key
        key == "Videores" -> "Camera.Menu.VideoRes"
        key == "Imageres" -> "Camera.Menu.ImageRes"
        else -> {
            "Camera.Menu.$key"
        }
    }

    /**
     * Titles and descriptions come from the menu item with that id; an unknown id gives "".
     */
    override fun getTitle(key: String) = mapMenuItems[key]?.title ?: ""

    override fun getDescription(key: String) = mapMenuItems[key]?.description ?: ""

    /**
     * title and value are nullable here; each branch turns null into "" before building a
     * preference.
     */
    private fun toXmlPreferences(ui: String, cmd: String, title: String?, value: String?, menu: MsMenu): Preference {
        Log.d("123->", "ui: $ui         cmd: $cmd,        title: $title,        value: $value,        menu: $menu")
        return when (ui) {
            "UIList" -> {
                // Entries are looked up again by id in mapMenuItems, not taken from menu. An
                // unknown id or an empty item list gives no entries.
                ListPreference(
                    title ?: "",
                    mapMenuItems[cmd]?.items?.takeIf { it.isNotEmpty() }?.map { Entry(it.title, it.id) }?.toTypedArray()
                        ?: arrayOf(),
                    value ?: ""
                )
            }
            "UIAction" -> {
                // The title is looked up again by id through getTitle rather than taken from the
                // title argument.
                ActionPreference().baseSet(cmd, getTitle(cmd))
            }
            "UIAbout" -> {
                (menu.items.run {
                    // Takes the ids of the first five child items in order; with fewer than five
                    // items, get throws IndexOutOfBoundsException.
                    AboutPreference(getCurrentValue(cmd), get(0).id, get(1).id, get(2).id, get(3).id, get(4).id)
                }).baseSet(cmd, getTitle(cmd))
            }
            "UIReset" -> {
                // The menu item's description becomes the tip text and the id is passed on as the
                // command.
                ResetPreference(title ?: "", menu.description ?: "", cmd)
            }
            "UIHeader" -> {
                HeaderPreference(title ?: "")
            }
            "UISwitch" -> {
                parseXmlSwitch(menu).run {
                    // The switch is checked only when the current value equals the first element
                    // of the pair parsed from the menu item.
                    SwitchPreference(first, second, value == first)
                }
            }
            "UISDFormat" -> {
                SDCardPreference(title ?: "", menu.description ?: "", cmd)
            }
            "UIStorage" -> {
                // Built from the nested itemMenu's id and description, then given the id and the
                // title found by getTitle.
                StoragePreference(menu.itemMenu.id, menu.itemMenu.description).baseSetDescription(cmd, getTitle(cmd))
            }
            "UISeekBar" -> {
                // The maximum is the title of the last child item parsed as Int, used only with
                // more than one child; otherwise, or when it isn't a number, it is 10. The current
                // value drops "LEVEL", so "LEVEL3" gives 3 and anything unparsable gives 0.
                SeekBarPreference(
                    title ?: "",
                    mapMenuItems[cmd]?.takeIf { it.items.size > 1 }?.items?.last()?.title?.toIntOrNull() ?: 10,
                    value?.replace("LEVEL", "")?.toIntOrNull() ?: 0
                )
            }
            "UIText" -> {
                Preference().apply {
                    // For "fw_version" the summary shows the constructor's version instead of the
                    // stored value.
                    summary = if (cmd == "fw_version") version else value ?: ""
                }
            }
            "UIUpload" -> {
                UploadPreference(title ?: "", menu.description ?: "", cmd)
            }
            else -> Preference()
        }
    }

    /**
     * JSON counterpart of toXmlPreferences; here title and value are non-null and lists come from
     * parseItems on the JSON item.
     */
    override fun toPreferences(ui: String, cmd: String, title: String, value: String, jsonItem: JSONObject): Preference {
        Log.d("123->", "ui: $ui         cmd: $cmd,        title: $title,        value: $value,        jsonItem: $jsonItem")
        return when (ui) {
            "UIText" -> {
                Preference().apply {
                    summary = if (cmd == "fw_version") version else value
                }
            }
            "UIAction" -> {
                ActionPreference().baseSet(cmd, getTitle(cmd))
            }
            "UIAbout" -> {
                // Unlike the XML branch, the four middle arguments are empty and version fills the
                // last one.
                AboutPreference(getCurrentValue(cmd), "", "", "", "", version).baseSet(cmd, getTitle(cmd))
            }
            "UIReset" -> {
                // The tip text comes from getTips on the JSON item and the command is left empty.
                ResetPreference(title, getTips(jsonItem), "")
            }
            "UIHeader" -> {
                HeaderPreference(title)
            }
            "UIList" -> {
                parseItems(jsonItem).run {
                    ListPreference(title, this, value)
                }
            }
            "UISwitch" -> {
                parseSwitch(jsonItem).run {
                    SwitchPreference(first, second, value == first)
                }
            }
            "UISeekBar" -> {
                SeekBarPreference(
                    title,
                    parseItems(jsonItem).takeIf { it.size > 1 }?.last()?.value?.toIntOrNull() ?: 10,
                    value.replace("LEVEL", "").toIntOrNull() ?: 0
                )
            }
            "UISDFormat" -> {
                SDCardPreference(title, getTips(jsonItem), "")
            }
            "UIStorage" -> {
                // The id serves as the storage id here, with an empty description.
                StoragePreference(cmd, "").baseSetDescription(cmd, getTitle(cmd))
            }
            "UIInput" -> {
                InputPreferences(title, value).apply {
                    // The input preference reads its own settings from the JSON item.
                    this.config(jsonItem)
                }
            }
            else -> Preference()
        }
    }

}
