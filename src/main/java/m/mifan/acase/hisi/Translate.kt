/*
 * Looks up display text for menu names in the app's string resources. When no resource matches or
 * reading it fails, the input name is returned unchanged, and an empty name gives an empty string.
 */
package m.mifan.acase.hisi

import android.content.Context

// 展示时需要翻译的工具类
object Translate {
    fun getText(context: Context, prefName: String): String {
        if (prefName.isEmpty()) {
            return ""
        }else{
            println( "========= getText  key=$prefName")
            // The name is lowercased and its spaces, slashes and ampersands become underscores, so
            // "Video Res/Fps" looks up pref_video_res_fps.
            val key = "pref_${prefName.lowercase().replace(" ", "_").replace("/", "_").replace("&", "_")}"
            val id = context.resources.getIdentifier(key, "string", context.applicationContext.packageName)
            return if (id != 0) {
                try {
                    context.resources.getString(id)
                } catch (e: Exception) {
                    prefName
                }
            } else {
                prefName
            }
        }
    }
    /**
     * Same lookup, but the name is used directly as the resource name, with no prefix or
     * normalising.
     */
    fun getTextByResName(context: Context, prefName: String): String {
        if (prefName.isEmpty()) {
            return ""
        }else{
            val id = context.resources.getIdentifier(prefName, "string", context.applicationContext.packageName)
            return if (id != 0) {
                try {
                    context.resources.getString(id)
                } catch (e: Exception) {
                    prefName
                }
            } else {
                prefName
            }
        }
    }
}
