/*
 * Resolves display text for a preference name by building a string-resource name from it and
 * looking that name up at runtime.
 */
package m.mifan.acase.ly

import android.content.Context
import java.util.Locale

object Translate {

    /**
     * For example, "Auto Record" becomes pref_auto_record, lowercased with the default locale. An
     * empty name returns "". If getString throws, the catch returns the original name unchanged.
     */
    fun getText(context: Context, prefName: String): String =
        if (prefName.isEmpty()) "" else {
            "pref_"
                .plus(prefName.lowercase(Locale.getDefault()).replace(" ", "_"))
                .let { name ->
                    context
                        .resources
                        .getIdentifier(
                            name,
                            "string",
                            context
                                .applicationContext
                                .packageName
                        )
                }.let { id ->
                    prefName
                        .takeIf { id == -1 }
                        ?: try {
                            context.resources.getString(id)
                        } catch (e: Exception) {
                            prefName
                        }
                }
        }
}
