/*
 * Maps a preference name to a string resource by lowercasing it, turning spaces into underscores
 * and adding a "pref_" prefix, so "Video Quality" looks up pref_video_quality. An empty name gives
 * "", and a failed lookup returns the name unchanged.
 */
package m.mifan.acase.core.preferences

import android.content.Context

object  Translate {

    fun getText(context: Context, prefName: String): String {
        if (prefName.isEmpty()) return ""
        println("======= Translate getText prefName=$prefName")
        val resourceName = "pref_${prefName.lowercase().replace(" ","_")}"

        val strId = context.resources.getIdentifier(
            resourceName,
            "string",
            context.applicationContext.packageName
        )

        return if (strId == -1) prefName else {
            try {
                context.resources.getString(strId)
            } catch (e: Exception) {
                prefName
            }
        }
    }
}
