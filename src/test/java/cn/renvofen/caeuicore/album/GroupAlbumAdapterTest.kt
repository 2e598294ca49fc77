/*
 * Robolectric checks of AlbumPageAdapter. It groups media items into day headers, keeps its change
 * notifications in step with its row count through setItems and both removeItem forms, drops the
 * header of a day left empty, and ignores a tap on a row whose item was removed. Item builds a
 * MediaItem whose path, file name and time all come from one yyyyMMddHHmm string. notifiedRows
 * turns the adapter's notifications into a running row count that can be compared with itemCount.
 */
package cn.renvofen.caeuicore.album

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.TIME_FORMAT_KEY
import cn.renvofen.caeuicore.UiApplication
import cn.renvofen.caeuicore.album.page.adapter.AlbumPageAdapter
import cn.renvofen.caeuicore.album.page.adapter.SelectionAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.orhanobut.hawk.Hawk
import java.text.SimpleDateFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = UiApplication::class)
class GroupAlbumAdapterTest {

    /**
     * Only the path, the file name and the time vary per item. The remaining members are fixed
     * values that the adapter's grouping does not need.
     */
    private class Item(private val date: String) : MediaItem {
        override val mediaItemPath = "/$date.jpg"
        override val mediaItemFileName = "$date.jpg"
        /**
         * The string is parsed in the default time zone, so items with the same first eight digits
         * fall on one day. "202405061230" and "202405060800" share a day, and "202405052359" is
         * the day before.
         */
        override val mediaItemTime: Long = SimpleDateFormat("yyyyMMddHHmm").parse(date)!!.time
        override val mediaItemDuration = 0
        override val isMediaItemVideo = false
        override val mediaItemUri: Uri? = null
        override fun getSize(context: Context) = ""
        override val mediaItemCoverPath = mediaItemPath
        override val mediaItemUrl = mediaItemPath
        override fun switchShot() {}
    }

    @Test
    fun itemsAreGroupedByDayUnderTheStoredDateFormat() {
        // The headers asserted below are formatted from the value stored under this key, so it is
        // set before the adapter binds anything.
        Hawk.put(TIME_FORMAT_KEY, 26214) // dd/MM/yyyy
        val adapter = AlbumPageAdapter(object : SelectionAdapter.Event<MediaItem> {
            override fun onItemClick(position: Int, item: MediaItem) {}
            override fun onItemSelectedChange(selectedCount: Int) {}
        })
        // The items are given newest first: two on one day, then one on the day before.
        adapter.setItems(listOf(Item("202405061230"), Item("202405060800"), Item("202405052359")))

        // Three items plus one header per day gives 5 rows.
        assertEquals(5, adapter.itemCount)
        // The rows run header, item, item, header, then item at row 4.
        assertTrue(adapter.isGroup(0))
        assertFalse(adapter.isGroup(1))
        assertFalse(adapter.isGroup(2))
        assertTrue(adapter.isGroup(3))
        // The title is read by binding a holder at that row, through headerTitle.
        assertEquals("06/05/2024", headerTitle(adapter, 0))
        assertEquals("05/05/2024", headerTitle(adapter, 3))
    }

    /**
     * Builds an adapter that records the position passed to every onItemClick.
     */
    private fun adapter(clicks: MutableList<Int> = mutableListOf()) = AlbumPageAdapter(object : SelectionAdapter.Event<MediaItem> {
        override fun onItemClick(position: Int, item: MediaItem) { clicks += position }
        override fun onItemSelectedChange(selectedCount: Int) {}
    })

    /** The rows a RecyclerView counts from the adapter's notifications. */
    private fun notifiedRows(adapter: RecyclerView.Adapter<*>): () -> Int {
        // The running count is reset to itemCount on a full change, raised by inserts and lowered
        // by removals. Other notifications leave it unchanged, so wrong ranges show up as a count
        // that differs from itemCount.
        var rows = 0
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { rows = adapter.itemCount }
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { rows += itemCount }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { rows -= itemCount }
        })
        return { rows }
    }

    @Test
    fun setItemsAndRemoveItemNotifyTheRowsTheyChange() {
        val adapter = adapter()
        val rows = notifiedRows(adapter)
        adapter.setItems(listOf(Item("202405061230"), Item("202405060800"), Item("202405052359")))
        // Setting the same list again has to notify removals as well as inserts. If it only
        // inserted, the count would reach 10 instead of 5.
        adapter.setItems(listOf(Item("202405061230"), Item("202405060800"), Item("202405052359")))
        assertEquals(5, adapter.itemCount)
        assertEquals(5, rows())
        // Counting adapter rows, this drops the 08:00 item at row 2 and leaves header, item,
        // header, item.
        adapter.removeItem(2)
        adapter.removeItem(1) // the 6th's group is empty: its header goes too
        assertEquals(2, adapter.itemCount)
        assertEquals(2, rows())

        // A plain ItemListAdapter with no headers, where rows equal items.
        val plain = object : ItemListAdapter<String, RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(parent.context)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = items.size
        }
        val plainRows = notifiedRows(plain)
        plain.setItems(listOf("a", "b", "c"))
        plain.setItems(listOf("d"))
        // Going from 3 items to 1 has to leave a net notified count of 1, whatever mix of
        // notifications produces it.
        assertEquals(1, plainRows())
    }

    @Test
    fun deletingADaysItemsDropsItsHeader() {
        Hawk.put(TIME_FORMAT_KEY, 26214) // dd/MM/yyyy
        val adapter = adapter()
        adapter.setItems(listOf(Item("202405061230"), Item("202405060800"), Item("202405052359")))
        // Removing by path takes out both items of the newer day, so its header goes too. That
        // leaves the older day's header and its one item.
        adapter.removeItem(listOf("/202405061230.jpg", "/202405060800.jpg"))
        assertEquals(2, adapter.itemCount)
        assertEquals("05/05/2024", headerTitle(adapter, 0))
    }

    @Test
    fun aTapOnARowBeingRemovedIsDropped() {
        val clicks = mutableListOf<Int>()
        val adapter = adapter(clicks)
        // The list is measured and laid out at 1000 by 3000, so that the rows are bound and exist
        // as children before any click.
        val list = RecyclerView(RuntimeEnvironment.getApplication()).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        adapter.setItems(listOf(Item("202405061230"), Item("202405060800"), Item("202405052359")))
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 3000)
        // Child 2 is the 08:00 item. The recorded 1 shows that onItemClick gets the item's index
        // in the list passed to setItems, not the adapter row.
        val row = list.getChildAt(2)
        row.performClick()
        assertEquals(listOf(1), clicks)
        // This removes the item behind the row that was clicked. No layout pass runs afterwards,
        // so the old row view is still there when it is clicked again, and that click must not be
        // reported.
        adapter.removeItem(listOf("/202405060800.jpg"))
        row.performClick()
        assertEquals(listOf(1), clicks)
    }

    /**
     * Creates and binds a holder outside any RecyclerView. The view type comes from
     * getItemViewType, so a header row inflates the layout that holds viewTextTitle.
     */
    private fun headerTitle(adapter: AlbumPageAdapter, position: Int): CharSequence {
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        val holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position))
        adapter.onBindViewHolder(holder, position)
        return holder.itemView.findViewById<TextView>(R.id.viewTextTitle).text
    }
}
