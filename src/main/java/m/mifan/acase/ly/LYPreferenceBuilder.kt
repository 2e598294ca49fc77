/*
 * Builds the device settings screen as a flat list of Preference objects, in two passes. The first
 * pass turns each item of menuList into a switch, seek bar, list or text preference. The second
 * pass reads the "preferences" array from a JSON raw resource and appends its entries. Both passes
 * go through toPreferences, which maps a ui type string to a concrete Preference. Current values
 * come from getCurrentValue, while some input fields are read live from the device through
 * protocol. JSON entries marked "park" are gathered under one parking header and replace any menu
 * item with the same key.
 */
package m.mifan.acase.ly

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log

import java.io.InputStreamReader

import m.mifan.acase.R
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

import org.json.JSONArray
import org.json.JSONObject

const val UIAction = "UIAction"
const val UICleanCache = "UICleanCache"
const val UIHeader = "UIHeader"
const val UIInput = "UIInput"
const val UIList = "UIList"
const val UIProgress = "UIProgress"
const val UIReset = "UIReset"
const val UISDFormat = "UISDFormat"
const val UISeekBar = "UISeekBar"
const val UISubHeader = "UISubHeader"
const val UISwitch = "UISwitch"
const val UIText = "UIText"
const val UIUpdate = "UIUpdate"

class LYPreferenceBuilder(
    private val version: String,
    context: Context,
    mapValues: Map<String, String>,
    private val menuList: List<LyMenuItem>,
    private val protocol: LyProtocol
) : PreferenceBuilder(context, mapValues) {

    /**
     * Stays null until protocol returns a pair, so a null result is fetched again on the next
     * call.
     */
    private var wifiInfoCache: Pair<String, String>? = null

    /**
     * Fetches the Wi-Fi pair from the device at most once and reuses it afterwards; if protocol
     * gives null, it returns two empty strings.
     */
    private fun getWifiInfo(): Pair<String, String> {
        if (wifiInfoCache == null) wifiInfoCache = protocol.getWifiInfoSync()
        return wifiInfoCache ?: Pair("", "")
    }

    /**
     * Sends a new protocol command on every call, with no caching, and returns the reply's
     * "String" attribute.
     */
    private fun getCarId(): String  = protocol.sendCommandWith(3044).attr("String")

    private fun getWatermark(): String  = protocol.sendCommandWith(8229).attr("String")

    /**
     * Takes the SSID of the current connection; if it is empty, uses the configured network whose
     * networkId matches, then strips the double quotes that WifiManager puts around SSIDs.
     */
    private fun getWifiSSID(): String {

        // getting shared wifi manager
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        Log.d("123->", "wifi=${wifiInfo.ssid}")
        var ssid = wifiInfo.ssid

        // no SSID reported, fall back to the configured network with the same id
        if (ssid.isEmpty()) {
            val netId = wifiInfo.networkId
            val configuredNetworks = wifiManager.configuredNetworks
            // If several configured networks match, the last one wins.
            configuredNetworks.forEach {
                if (it.networkId == netId) {
                    ssid = it.SSID
                }
            }
        }
        ssid = ssid.replace("\"","")
        return ssid.replace("\"","")
    }

    /**
     * Only these two keys have confirmation text; every other key gets an empty description.
     */
    override fun getDescription(key: String): String {
        return when (key) {
            "3010" -> context.resources.getString(R.string.tips_sure_format)
            "3011" -> context.resources.getString(R.string.pref_sure_reset)

            else -> ""
        }
    }

    /**
     * Any unknown ui string falls back to a plain Preference, and the baseSet call at the end
     * gives every branch the same key and title.
     */
    override fun toPreferences(ui: String, cmd: String, title: String, value: String, jsonItem: JSONObject): Preference {
        val preference = when (ui) {
            // Each entry is labelled through getText and valued with the option's index string; if
            // no menu item has this cmd, the list is empty.
            UIList            -> ListPreference(title, menuList.firstOrNull { it.cmd == cmd }.let {
                if (it != null)
                    Array(it.list.size) { index ->
                        val item = it.list[index]
                        val name = getText(item.name)
                        val cmdValue = item.index.toString()
                        Entry(name, cmdValue)
                    }
                else
                    emptyArray()
            }, value)
            UIText            -> Preference().apply { summary = value }
            UISDFormat        -> SDCardPreference(
                title = title,
                msg = context.resources.getString(R.string.pref_format),
                key = cmd
            )

            // Example: options with indexes "0".."5" give max 5, and a non-numeric last index
            // gives the option count instead. With no menu item or fewer than two options, max is
            // 10, and a non-numeric value starts the progress at 0.
            UISeekBar         -> menuList.firstOrNull { it.cmd == cmd }.let {
                val maxInt = if (it != null && it.list.size > 1)
                    it.list.last().index.toIntOrNull() ?: it.list.size
                else 10
                val valueInt = value.toIntOrNull() ?: 0
                SeekBarPreference(title = title, max = maxInt, progress = valueInt)
            }

            "UIStorage"       -> {
                // The key and title set here are set again by the baseSet at the end of this
                // method, using the passed title.
                StoragePreference("1", "").baseSetDescription(cmd, getTitle(cmd)).apply {
                    summary = value
                }
            }

            UIAction          -> ActionPreference().baseSet(cmd, title)
            "UIAbout"         -> {
                (AboutPreference(getCurrentValue(cmd), "", "", "", "", version).apply { summary = version }).baseSet(cmd, getTitle(cmd))
            }

            // The input starts with the camera's current text.
            UIInput           -> {
                // For these three command codes the starting text comes live from the device
                // instead of from value; "3003" and "3004" share one cached Wi-Fi fetch.
                val input = when (cmd) {
                    "3003" -> getWifiInfo().first
                    "3004" -> getWifiInfo().second
                    "8219" -> getWatermark()
                    else -> value
                }
                // config reads further settings from the JSON item; items built from menuList pass
                // an empty JSONObject.
                InputPreferences(title, input).apply { this.config(jsonItem) }
            }

            UIReset           -> ResetPreference(title, context.resources.getString(R.string.pref_sure_reset), key = cmd)
            UIHeader          -> HeaderPreference(title)
            // The switch is checked only when value is exactly "1"; its on and off labels come
            // from parseSwitch on the JSON item.
            UISwitch          -> parseSwitch(jsonItem).let { (on, off) -> SwitchPreference(on, off, isChecked = value == "1") }
            "UIUpload"        -> UploadPreference(title, "", cmd)
            UISubHeader       -> HeaderPreference(title)

            else              -> Preference()
        }
        preference.baseSet(cmd, title)
        return preference
    }

    /**
     * If the raw resource cannot be read or parsed, or has no "preferences" array, the result is
     * empty, which also drops the preferences built from menuList.
     */
    fun loadForMenuXml(id: Int): List<Preference> {
        val pList = ArrayList<Preference>()

        menuList.forEach { item ->
            if (item == null) return@forEach

            // Example: options ["Off","On"] give UISwitch (the match ignores case), while
            // ["Off","Low","High"] give UIList. Code "8052" with options gives UISeekBar, and an
            // item with no options gives UIText.
            val ui      = if (item.list.isNotEmpty()) {
                if (item.list.size == 2 && //if on off switch
                    item.list.any { it.name.lowercase() == "off" } &&
                    item.list.any { it.name.lowercase() == "on" }) {
                    UISwitch
                } else {
                    if(item.cmd == "8052") {
                        UISeekBar
                    }else {
                        UIList
                    }
                }
            } else {
                UIText
            }

            val cmd         = item.cmd
            val title       = getText(item.name)
            // Items with an empty cmd, header items and action items skip the value lookup and get
            // an empty value.
            val currentValue = if (cmd.isNotEmpty() && ui !in arrayOf(UIHeader, UIAction)) getCurrentValue(cmd) else ""

            pList.add(toPreferences(ui, cmd, title, currentValue, JSONObject()).baseSet(cmd, title))
        }

        // The reader is closed in finally, and any error while closing is ignored, so a text that
        // was read successfully is kept.
        var reader: InputStreamReader? = null
        val text = try {
            reader = InputStreamReader(context.resources.openRawResource(id), Charsets.UTF_8)
            reader.readText()
        } catch (e: Exception) {
            return emptyList()
        } finally {
            try {
                reader?.close()
            } catch (e: Exception) {
            }
        }

        val root = try {
            JSONObject(text)
        } catch (e: Exception) {
            return emptyList()
        }
        val list: JSONArray = root.optJSONArray("preferences") ?: return emptyList()

        val count       = list.length()

            for (idx in 0 until count) {
            // Entries that are not objects, or that have "disable": true, are skipped.
            val item        = list.optJSONObject(idx) ?: continue
            val disabled    = item.optBoolean("disable")
            if (disabled) continue

            // optString gives an empty string for a missing key, so absent fields read as "".
            val ui          = item.optString("ui") ?: ""
            val cmd         = item.optString("cmd") ?: ""
            val strRes      = item.optString("strRes") ?: ""
            val visibility  = item.optString("deviceSettType") ?: ""

            val title       = getTran(strRes)
            val currentValue = if (cmd.isNotEmpty() && ui !in arrayOf(UIHeader, UIAction)) getCurrentValue(cmd) else ""

            println("sdigufuisdkghsudjkghsd =$title =$cmd =$currentValue")
            // Park entries appear only when the device reports a value for their cmd.
            if (visibility == "park" && currentValue.isEmpty()) continue

            // The first shown park entry adds the parking header once, checked by its title.
            // Example: menu item "8052" at position 2 is removed and the JSON version is appended
            // after the header, so it moves to the end.
            if (visibility == "park") {
                if (pList.filter { it.title == getTran("pref_header_parking_monitoring") }.isEmpty()) {
                    pList.add(HeaderPreference(getTran("pref_header_parking_monitoring")))
                }
                println("asgasgfash ==${title} ==${pList.filter { it.key == cmd }.isEmpty()}")
                if (pList.filter { it.key == cmd }.isNotEmpty()) {
                    pList.remove(pList.first { it.key == cmd })
                }
            }

             // JSON entries are appended in the order they appear in the array.
             pList.add(toPreferences(ui, cmd, title, currentValue, item).baseSet(cmd, title))
        }
        return pList
    }
}
