/*
 * RecyclerView adapter that shows a list of preferences. HeaderPreference items get header rows
 * and all others get item rows, both built by the view builder. submitList replaces the list and
 * points every preference's listener at one internal handler. That handler redraws the whole list
 * for restore notifications and passes other notifications to the optional outer event. Binding
 * hands each preference to its row view.
 */
package m.mifan.acase.core.preferences

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class PreferenceAdapter(private val viewBuilder: PreferenceViewBuilder,private val event: Preference.PreferenceChangeEvent? = null) :
    RecyclerView.Adapter<PreferenceAdapter.ViewHolder>(){

    private var data:List<Preference> = listOf()

    /**
     * Shared by all submitted preferences; restore events redraw the list and are never passed to
     * event.
     */
    private val changeEvent = object : Preference.PreferenceChangeEvent{
        override fun onPreferenceChange(preference: Preference, restore: Boolean, resultFeedback: ResultFeedback?) {
            println("====onPreferenceChange:restore=$restore")
            if(restore){
                notifyDataSetChanged()
            }else{
                event?.onPreferenceChange(preference, restore, resultFeedback)
            }
        }
    }

    fun getData(): List<Preference> {
        return data
    }

    /**
     * Returns the first preference with that key, or null; preferences built with an empty key all
     * match "".
     */
    fun findPreference(key:String):Preference? = data.find { it.key == key }

    fun submitList(list:List<Preference>){
        data = list
        for(p in list){
            // Overwrites any listener the preference already had.
            p.changeEvent = changeEvent
        }
        // Full refresh, since the new list may differ entirely.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if(viewType==ITEM_TYPE_HEADER)
            ViewHolder(viewBuilder.getHeaderView(parent.context))
        else
            ViewHolder(viewBuilder.getItemView(parent.context))
    }

    override fun getItemViewType(position: Int): Int {
        // Non-header rows use the default view type.
        return if(data[position] is HeaderPreference) ITEM_TYPE_HEADER else super.getItemViewType(position)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindPreference(data[position])
    }


    /**
     * The view must also be an Android View, or the cast throws.
     */
    class ViewHolder(private val view:PreferenceView) : RecyclerView.ViewHolder(view as View) {

        fun bindPreference(preference: Preference) {
            // Rows are reused, so each bind may attach a different preference to the same view.
            view.updatePreference(preference)
        }

    }
}
