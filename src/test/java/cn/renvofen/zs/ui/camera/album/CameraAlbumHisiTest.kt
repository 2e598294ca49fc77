/*
 * Checks the album for a HISI-family camera. Five files are written under the rule's folder, and
 * the album is opened after the work mode is set. Of the three normal recordings, only the two
 * ending in _F are listed, newest first. The photo and emergency tabs each list their single front
 * file. Playing a listed video must use the IJK content fragment, and back from the album must
 * finish its activity.
 */
package cn.renvofen.zs.ui.camera.album

import cn.renvofen.zs.R
import cn.renvofen.zs.Screens
import cn.renvofen.zs.ui.player.IJKVideoPlayerContentFragment
import com.google.android.material.tabs.TabLayout
import java.io.File
import m.mifan.acase.CameraRule
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.WorkMode
import m.mifan.acase.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.camera.StandInCamera

@RunWith(RobolectricTestRunner::class)
class CameraAlbumHisiTest {

    /**
     * The rule's folder stands for the camera's card; the album lists what is written there.
     */
    @get:Rule
    val rule = CameraRule(StandInCamera.Family.HISI)

    @After
    fun tearDown() = Album.forgetMediaFolders()

    @Test
    fun frontFilesOfEachTabAndVideosPlayOnIjk() {
        // The _B file shares its timestamp with the first _F file. Its absence from the list below
        // shows that the tabs skip it.
        listOf("norm/2023_11_14_221320_F.MP4", "norm/2023_11_14_221320_B.MP4", "norm/2023_11_14_221420_F.MP4",
            "photo/2023_11_14_221520_F.JPG", "emr/2023_11_14_221620_F.MP4").forEach { File(rule.folder, it).writeText(it) }
        // As the control screen leaves the live view for the album.
        val album = Album.open(rule) { CaseManager.activeCase.setWorkMode(WorkMode(11)) }
        val tabs = album.requireView().findViewById<TabLayout>(R.id.viewTabLayout)
        // This family gets three tabs: playback, photos and emergency.
        assertEquals(3, tabs.tabCount)
        val playback = Album.page(album, 0)
        // The count is two, not three, because the _B file is left out.
        Album.loaded(playback, 2)
        assertEquals(listOf("2023_11_14_221420_F.MP4", "2023_11_14_221320_F.MP4"), Album.names(playback))
        assertEquals(listOf("2023_11_14_221520_F.JPG"), Album.names(Album.page(album, 1)))
        assertEquals(listOf("2023_11_14_221620_F.MP4"), Album.names(Album.page(album, 2)))

        // Tapping the older of the two videos opens the player fragment on the playback page.
        val player = Album.play(playback, "2023_11_14_221320_F.MP4")
        Screens.idle(1000)
        assertTrue(Album.content(player) is IJKVideoPlayerContentFragment)
        // Closing the player first leaves the back press below to the album itself.
        Screens.click(player.requireView().findViewById(R.id.viewClose))

        album.requireActivity().onBackPressedDispatcher.onBackPressed()
        idleUntil { album.requireActivity().isFinishing }
    }
}
