/*
 * Turns a JSON raw resource into a list of Preference objects. loadForRaw reads and parses the
 * file, walks its "preferences" array, and passes each enabled entry to the subclass's
 * toPreferences, together with its translated title and its current value from mapValues. After
 * the subclass builds the object, baseSet stamps key, title and description on it. The protected
 * helpers give subclasses shared parsing for switch on/off values, list entries, input limits and
 * string-resource translation.
 */
package m.mifan.acase.core.preferences

import android.content.Context
import java.io.InputStreamReader
import m.mifan.acase.mstare.MsMenu
import org.json.JSONObject

@Suppress("UNUSED")
abstract class PreferenceBuilder(protected val context: Context, protected val mapValues: Map<String, String>) {
    protected open val onKey = "1"
    protected open val offKey = "0"

    fun loadForRaw(id: Int): List<Preference> {
        var reader: InputStreamReader? = null
        // Any failure while opening or reading the resource yields an empty list, and the finally
        // block still closes the reader.
        val text = try {
            reader = context.resources.openRawResource(id).reader()
            reader.readText()
        } catch (e: Exception) {
            return emptyList()
        } finally {
            try {
                reader?.close()
            } catch (e: Exception) {
                // a failed close does not invalidate the text already read
            }
        }

        // Malformed JSON, or a missing "preferences" array, also gives an empty list rather than
        // throwing.
        val json: JSONObject = try {
            JSONObject(text)
        } catch (e: Exception) {
            return emptyList()
        }

        val preferences = json.optJSONArray("preferences") ?: return emptyList()

        // Entries that are not JSON objects, or that have "disable" set to true, are dropped; a
        // missing "disable" counts as false.
        return (0 until preferences.length()).mapNotNull { index ->
            (preferences.optJSONObject(index) ?: return@mapNotNull null).run {
                if (optBoolean("disable")) return@mapNotNull null

                val ui = optString("ui") ?: ""
                val cmd = optString("cmd") ?: ""
                val strRes = optString("strRes") ?: ""
                val title = getTran(strRes)

                // Headers, actions and entries with an empty cmd get an empty value; all others
                // look up cmd in mapValues, which yields "" when the key is absent.
                toPreferences(
                    ui,
                    cmd,
                    title,
                    if (cmd.isEmpty() || ui == UIHeader || ui == UIAction) "" else getCurrentValue(cmd),
                    this
                ).baseSet(cmd, title)
            }
        }
    }

    abstract fun toPreferences(
        ui: String,
        cmd: String,
        title: String,
        value: String,
        jsonItem: JSONObject
    ): Preference

    protected open fun getCurrentValue(key: String): String = mapValues[key] ?: ""

    /**
     * Runs after the subclass has built the object, so it sets key and title last; description
     * comes from getDescription, which returns "" unless overridden.
     */
    protected open fun Preference.baseSet(cmd: String, title: String): Preference {
        this.key = cmd
        this.title = title
        description = getDescription(this.key)
        return this
    }

    /**
     * Works like baseSet but leaves description unchanged.
     */
    protected open fun Preference.baseSetDescription(cmd: String, title: String): Preference {
        this.key = cmd
        this.title = title
        return this
    }

    protected open fun getDescription(key: String): String = ""

    protected open fun getTitle(key: String): String = ""

    /**
     * Needs at least two menu items: the first id is the on value and the second is the off value.
     */
    protected fun parseXmlSwitch(xmlItem: MsMenu): Pair<String, String> {
        val onKey = xmlItem.items[0].id
        val offKey = xmlItem.items[1].id
        return onKey to offKey
    }

    /**
     * Explicit "on" and "off" fields win; otherwise the onKey and offKey defaults are used, which
     * are "1" and "0" unless a subclass overrides them.
     */
    protected fun parseSwitch(jsonItem: JSONObject): Pair<String, String> {
        val onKey =
            if (jsonItem.has("on")) jsonItem.optString("on")
            else onKey

        val offKey =
            if (jsonItem.has("off")) jsonItem.optString("off")
            else offKey

        return onKey to offKey
    }

    protected fun parseItems(jsonItem: JSONObject): Array<Entry> {
        if (!jsonItem.has("items")) return emptyArray()
        val items = jsonItem.optJSONArray("items")
        return (0 until items.length()).map { index ->
            (items.optJSONObject(index)).run {
                // An item with no "key", or with an empty one, takes its index, so the third entry
                // gets id "2".
                var id =
                    if (has("key")) optString("key") ?: ""
                    else index.toString()

                if (id.isEmpty()) id = index.toString()

                var tips = optString("value") ?: ""
                // With strRes the translation is used, falling back to value if the lookup fails;
                // without strRes an empty value falls back to the id, for example "2".
                tips = if (has("strRes")) getTran(optString("strRes"), tips)
                else tips.ifEmpty { id }
                Entry(tips, id)
            }
        }.toTypedArray()
    }

    protected fun InputPreferences.config(jsonItem: JSONObject) {
        // A blank digits string is ignored, and a maxLength of 0 or an absent maxLength leaves the
        // current limit in place.
        if (jsonItem.has("digits")) {
            val digits = jsonItem.optString("digits") ?: return
            if (digits.isNotEmpty()) {
                this.digits = digits
            }
        }
        if (jsonItem.has("maxLength")) {
            jsonItem.optInt("maxLength", 0).takeIf { it != 0 }?.let {
                maxLength = it
            }
        }
    }

    /**
     * Resolves key as a string resource name in the app package; an empty key gives "", and any
     * exception from getString returns the key itself.
     */
    protected fun getTran(key: String): String {
        if (key.isEmpty()) {
            return ""
        }
        val strId = context.resources.getIdentifier(
            key, "string", context.applicationContext.packageName
        )
        return if (strId == -1) key else {
            try {
                context.resources.getString(
                    strId
                )
            } catch (e: Exception) {
                key
            }
        }
    }

    /**
     * Unlike the one-argument form, a failed lookup returns default, but a null or empty key still
     * returns "" rather than default.
     */
    protected fun getTran(key: String?, default: String): String {
        if (key.isNullOrEmpty()) return ""

        val strId = context.resources.getIdentifier(
            key, "string", context.applicationContext.packageName
        )

        return if (strId == -1) default else {
            try {
                context.resources.getString(
                    strId
                )
            } catch (e: Exception) {
                default
            }
        }
    }

    /**
     * Returns "" when there is no "tips" field or when its resource cannot be read.
     */
    protected fun getTips(jsonItem: JSONObject): String = jsonItem.takeIf { it.has("tips") }?.run {
        getTran(optString("tips"), "")
    }.orEmpty()

    /**
     * Goes through Translate, which adds a "pref_" prefix before the resource lookup.
     */
    protected fun getText(value: String): String =
        Translate.getText(context, value)
}
