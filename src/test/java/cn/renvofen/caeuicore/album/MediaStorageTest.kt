package cn.renvofen.caeuicore.album

import android.os.Environment
import cn.renvofen.caeuicore.UiApplication
import cn.renvofen.zs.ui.camera.album.Album
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = UiApplication::class)
class MediaStorageTest {

    @Test
    fun eachTypeHasItsFolderAndFilesMatchByNameWithoutExtension() {
        Album.forgetMediaFolders()
        val root = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ZSCameraFile")
        val norm = MediaStorage.getMediaDirectory(MediaStorage.DIRECTORY_TYPE_PLAYBACK)
        assertEquals(File(root, "norm"), norm)
        assertEquals(File(root, "photo"), MediaStorage.getMediaDirectory(MediaStorage.DIRECTORY_TYPE_SNAP))
        assertEquals(File(root, "emr"), MediaStorage.getMediaDirectory(MediaStorage.DIRECTORY_TYPE_EMERGENCY))
        assertEquals(File(root, "park"), MediaStorage.getMediaDirectory(MediaStorage.DIRECTORY_TYPE_PARK))

        // A camera's .TS is kept remuxed as .mp4: the same name finds it.
        val video = File(norm, "20240506_123045_F.mp4").apply { writeText("video") }
        assertTrue(MediaStorage.exists(MediaStorage.DIRECTORY_TYPE_PLAYBACK, "20240506_123045_F.TS"))
        assertEquals(video.absolutePath, MediaStorage.getPath(MediaStorage.DIRECTORY_TYPE_PLAYBACK, "20240506_123045_F.TS"))
        assertFalse(MediaStorage.exists(MediaStorage.DIRECTORY_TYPE_SNAP, "20240506_123045_F.TS"))
        assertFalse(MediaStorage.exists(MediaStorage.DIRECTORY_TYPE_PLAYBACK, "20240506_123045_R.TS"))
    }
}
