/*
 * Gives a RecyclerView its preference-list setup: a LinearLayoutManager whose default item params
 * fill the width and wrap the height, plus a new PreferenceAdapter. The adapter is attached to the
 * RecyclerView and also returned to the caller.
 */
package m.mifan.acase.core.preferences

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

const val ITEM_TYPE_HEADER = 1

fun RecyclerView.setupPreferences(
    viewBuilder: PreferenceViewBuilder,
    event: Preference.PreferenceChangeEvent
): PreferenceAdapter {
    layoutManager = object : LinearLayoutManager(context) {
        override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
            return RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }
    return PreferenceAdapter(viewBuilder, event).also {
        adapter = it
    }
}
