/*
 * Binds preference entries into rows showing a title, an optional content line and a check icon
 * whose state comes from an ItemSelector built over the same list. Row clicks go to the dialog's
 * Presenter. setItemChecked updates the selector and notifies that row with the optSelect payload,
 * which the payload overload handles by refreshing only the check icon.
 */
package cn.renvofen.zs.ui.camera.preferences.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.renvofen.caeuicore.ItemSelector
import cn.renvofen.zs.R
import m.mifan.acase.core.preferences.Entry
import m.mifan.ui.widget.SwitchImageView

internal class ListAdapter(
    var list: List<Entry>,
    private val presenter: ListDialog.Presenter
) :
    RecyclerView.Adapter<ListAdapter.MyViewHolder>() {
    /**
     * Built from the list passed in; assigning list later does not rebuild it.
     */
    private val selector = ItemSelector(list)
    private val optSelect = "optSelect"
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_preference_list_item, parent, false)

        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.viewTextTitle).text = list[position].name
        holder.itemView.findViewById<TextView>(R.id.viewTextContent).apply {
            // Rows with empty content hide that line so the title stands alone.
            visibility = if (list[position].content.isNotEmpty()){
                View.VISIBLE
            }else View.GONE
        }
        holder.itemView.findViewById<TextView>(R.id.viewTextContent).text = list[position].content
        holder.itemView.findViewById<SwitchImageView>(R.id.viewIconCheckbox).setChecked(selector.isSelected(position))
        holder.itemView.setOnClickListener {
            presenter.onItemClick(holder.itemView, position)
        }
    }

    override fun onBindViewHolder(
        holder: MyViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // An empty payload list falls to super, which does a full bind; each payload other than
        // optSelect causes a full rebind.
        if(payloads.isNotEmpty()){
            payloads.forEach {
                if(it.toString()==optSelect){
                    holder.itemView.findViewById<SwitchImageView>(R.id.viewIconCheckbox).setChecked(
                        selector.isSelected(position)
                    )
                }else{
                    onBindViewHolder(holder, position)
                }
            }
        }else{
            super.onBindViewHolder(holder, position, payloads)
        }
    }
    fun setItemChecked(index:Int ,check:Boolean){
        selector.setSelectValue(index, check)
        // For example, setItemChecked(2, true) updates the selector and then refreshes only row
        // 2's icon through the payload path.
        notifyItemChanged(index,optSelect)
    }
}
