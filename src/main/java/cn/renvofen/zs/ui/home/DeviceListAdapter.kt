/*
 * Shows a list of DeviceBean rows in a RecyclerView and forwards taps to the presenter: the delete
 * icon passes the row's bean, and the device image passes its position. The list passed in is
 * stored as is, so the caller and the adapter share it. add, addList, clear and the bean-based
 * remove redraw every row, while the index-based remove animates only that row.
 */
package cn.renvofen.zs.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.renvofen.zs.R

class DeviceListAdapter(val list: MutableList<DeviceBean>, private val presenter: DeviceListFragment.Presenter) : RecyclerView.Adapter<DeviceListAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_device_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.viewDeviceName).text = list[position].deviceName
        holder.itemView.findViewById<ImageView>(R.id.viewDeviceState).setImageResource(
            if (list[position].hasConnected) R.drawable.video_connected
            else R.drawable.video_disconnect
        )
        // INVISIBLE keeps the text's space in the layout, so connected and disconnected rows line
        // up.
        holder.itemView.findViewById<View>(R.id.viewDeviceStateText).visibility = if (list[position].hasConnected) View.VISIBLE else View.INVISIBLE

        // This id comes from the cn.renvofen.mapgd resources, so item_device_list must contain a view
        // with it.
        holder.itemView.findViewById<ImageView>(cn.renvofen.mapgd.R.id.viewDelete).setOnClickListener {
            presenter.deleteDevice(list[position])
        }

        holder.itemView.findViewById<ImageView>(R.id.viewDeviceImage).setOnClickListener {
            presenter.connectDevice(position)
        }
    }


    fun add(item : DeviceBean) {
        list.add(item)
        notifyDataSetChanged()
    }

    fun addList(itemList : List<DeviceBean>) {
        list.addAll(itemList)
        notifyDataSetChanged()
    }


    /**
     * The position must be a valid index, or removeAt throws IndexOutOfBoundsException.
     */
    fun remove(position : Int) {
        list.removeAt(position)
        notifyItemRemoved(position)
    }

    fun remove(item : DeviceBean) {
        val iterator = list.iterator()
        while (iterator.hasNext()) {
            val bean = iterator.next()
            // Entries match on name, address and MAC only, so hasConnected is ignored. For
            // example, a bean ("A", false) removes a stored ("A", true) that has the same address
            // and MAC, and every such match is removed.
            if (item.deviceName == bean.deviceName
                && item.address == bean.address
                && item.macAddress == bean.macAddress) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // looping.
                iterator.remove()
            }
        }
        notifyDataSetChanged()
    }

    fun getItem(position: Int) = list[position]

    fun clear() {
        list.clear()
        notifyDataSetChanged()
    }
}
