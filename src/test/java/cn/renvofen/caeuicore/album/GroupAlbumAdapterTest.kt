package cn.renvofen.caeuicore.album

import android.content.Context
import android.net.Uri
import android.widget.FrameLayout
import android.widget.TextView
import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.TIME_FORMAT_KAY
import cn.renvofen.caeuicore.UiApplication
import cn.renvofen.caeuicore.album.page.adapter.AlbumPageAdapter
import cn.renvofen.caeuicore.album.page.adapter.SelectionAdapter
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

    private class Item(private val date: String) : MediaItem {
        override val mediaItemPath = "/$date.jpg"
        override val mediaItemFileName = "$date.jpg"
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
        Hawk.put(TIME_FORMAT_KAY, 26214) // dd/MM/yyyy
        val adapter = AlbumPageAdapter(object : SelectionAdapter.Event<MediaItem> {
            override fun onItemClick(position: Int, item: MediaItem) {}
            override fun onItemSelectedChange(selectedCount: Int) {}
        })
        adapter.setItems(listOf(Item("202405061230"), Item("202405060800"), Item("202405052359")))

        assertEquals(5, adapter.itemCount)
        assertTrue(adapter.isGroup(0))
        assertFalse(adapter.isGroup(1))
        assertFalse(adapter.isGroup(2))
        assertTrue(adapter.isGroup(3))
        assertEquals("06/05/2024", headerTitle(adapter, 0))
        assertEquals("05/05/2024", headerTitle(adapter, 3))
    }

    private fun headerTitle(adapter: AlbumPageAdapter, position: Int): CharSequence {
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        val holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position))
        adapter.onBindViewHolder(holder, position)
        return holder.itemView.findViewById<TextView>(R.id.viewTextTitle).text
    }
}
