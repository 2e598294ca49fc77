/*
 * Robolectric checks of the media storage helpers. They cover one folder per directory type under
 * DCIM/ZSCameraFile, finding files by name without extension, MediaRepository's image listing for
 * an empty directory and for a provider row without a display name, and MediaIntentHelper.view on
 * a file that MediaStore has not indexed. The second test installs MediaProviderStandIn and then
 * replaces it with NamelessImageProvider at MediaStore.AUTHORITY.
 */
package cn.renvofen.caeuicore.album

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import cn.renvofen.caeuicore.UiApplication
import cn.renvofen.zs.MediaProviderStandIn
import cn.renvofen.zs.ui.camera.album.Album
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = UiApplication::class)
class MediaStorageTest {

    @Test
    fun eachTypeHasItsFolderAndFilesMatchByNameWithoutExtension() {
        // Called before the folders are read, so the directories asserted below come from this
        // test and not from an earlier one.
        Album.forgetMediaFolders()
        // The expected root is a ZSCameraFile folder inside the public DCIM directory of the
        // external storage.
        val root = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ZSCameraFile")
        val norm = MediaStorage.getMediaDirectory(MediaStorage.DIRECTORY_TYPE_PLAYBACK)
        assertEquals(File(root, "norm"), norm)
        assertEquals(File(root, "photo"), MediaStorage.getMediaDirectory(MediaStorage.DIRECTORY_TYPE_SNAP))
        assertEquals(File(root, "emr"), MediaStorage.getMediaDirectory(MediaStorage.DIRECTORY_TYPE_EMERGENCY))
        assertEquals(File(root, "park"), MediaStorage.getMediaDirectory(MediaStorage.DIRECTORY_TYPE_PARK))

        // A camera's .TS is kept remuxed as .mp4: the same name finds it.
        val video = File(norm, "20240506_123045_F.mp4").apply { writeText("video") }
        // exists and getPath both match on the name without its extension, so a query for the .TS
        // name finds the .mp4 file.
        assertTrue(MediaStorage.exists(MediaStorage.DIRECTORY_TYPE_PLAYBACK, "20240506_123045_F.TS"))
        assertEquals(video.absolutePath, MediaStorage.getPath(MediaStorage.DIRECTORY_TYPE_PLAYBACK, "20240506_123045_F.TS"))
        // The match is made within one type's folder. The same name is not found under the
        // snapshot folder.
        assertFalse(MediaStorage.exists(MediaStorage.DIRECTORY_TYPE_SNAP, "20240506_123045_F.TS"))
        // A different base name does not match, and getPath then returns an empty string rather
        // than null.
        assertFalse(MediaStorage.exists(MediaStorage.DIRECTORY_TYPE_PLAYBACK, "20240506_123045_R.TS"))
        assertEquals("", MediaStorage.getPath(MediaStorage.DIRECTORY_TYPE_PLAYBACK, "20240506_123045_R.TS"))
    }

    /** A media provider whose one image row has no display name. */
    class NamelessImageProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * projection!! means the repository has to pass an explicit projection. A query without
         * one fails here.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply { addRow(projection!!.map { if (it == MediaStore.MediaColumns.DATA) "/sdcard/DCIM/a.jpg" else if (it == MediaStore.MediaColumns.DISPLAY_NAME) null else 1 }) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun theRepositoryListsEveryFolderForAnEmptyDirectoryAndRowsWithoutAName() {
        // Installed before any directory or repository call, so they use it.
        MediaProviderStandIn.install()
        val photo = File(MediaStorage.getMediaDirectory(MediaStorage.DIRECTORY_TYPE_SNAP), "20240506_123045_F.jpg").apply { writeText("jpg") }
        val repository = MediaRepository(RuntimeEnvironment.getApplication())
        // An empty directory argument lists images across the media folders, and here that is the
        // one photo written above.
        assertEquals(listOf(photo.path), repository.getImages("").map { it.path })

        // Registering at MediaStore.AUTHORITY replaces the provider installed before. The row's
        // null display name must not drop it from the list.
        Robolectric.setupContentProvider(NamelessImageProvider::class.java, MediaStore.AUTHORITY)
        assertEquals(listOf("/sdcard/DCIM/a.jpg"), repository.getImages("/sdcard").map { it.path })
    }

    @Test
    fun viewingAFileThatMediaStoreHasNotIndexedOpensNothing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The file sits in the app's cache directory and was never added to MediaStore.
        MediaIntentHelper.view(activity, File(activity.cacheDir, "a.mp4").path, true)
        // No activity is started for a file that MediaStore has no entry for.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
