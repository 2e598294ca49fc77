/*
 * Helpers shared by the settings tests. Open connects the rule's case and waits for the list, row
 * and preference reach an item by key, confirm presses OK on the latest dialog, and pick answers
 * the file picker. Each helper looks up the RecyclerView and its PreferenceAdapter again on every
 * call. Pick registers Picked, a read-only provider that serves the file last stored on its
 * companion, so pick must run after the screen has started its picker request.
 */
package cn.renvofen.zs.ui.camera.preferences

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cn.renvofen.zs.R
import cn.renvofen.zs.Screens
import m.mifan.acase.CameraRule
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.PreferenceAdapter
import m.mifan.acase.idleUntil
import m.mifan.acase.onMain
import org.robolectric.shadows.ShadowDialog

/** The camera settings screen, opened as the control screen's settings button opens it. */
object Settings {

    fun open(rule: CameraRule): PreferencesActivity {
        Screens.grantAllPermissions()
        val case = rule.connectCase()
        // The device list reads the device attributes, then the connect runs.
        onMain { case.getDeviceAttr(); case.connectTo() }
        val activity = Screens.launch(PreferencesActivity::class.java)
        // This waits until the adapter has at least one row, then idles another 800 ms before the
        // list is used.
        idleUntil { adapter(activity).itemCount > 0 }
        Screens.idle(800)
        return activity
    }

    fun adapter(activity: Activity) =
        activity.findViewById<RecyclerView>(R.id.viewRecyclerView).adapter as PreferenceAdapter

    /**
     * The !! makes an unknown key fail the test at once.
     */
    fun preference(activity: Activity, key: String): Preference = adapter(activity).findPreference(key)!!

    /** The row of key, scrolled into view. */
    fun row(activity: Activity, key: String): View {
        val list = activity.findViewById<RecyclerView>(R.id.viewRecyclerView)
        // indexOfFirst gives -1 for an unknown key, and the holder lookup below then finds
        // nothing, so the !! fails.
        val position = adapter(activity).getData().indexOfFirst { it.key == key }
        list.scrollToPosition(position)
        // Measuring at exactly 480 × 800 and laying out binds the rows around the scrolled
        // position, so the holder lookup can succeed.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Answers the latest dialog with OK. */
    fun confirm(millis: Long = 1500) {
        // A short idle lets the dialog show before its button is looked up.
        Screens.idle(100)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.idle(millis)
    }

    /**
     * Picks file in the system file picker the screen started: the picker's answer is a content
     * uri of a documents provider that serves the file.
     */
    fun pick(activity: Activity, file: File) {
        // This registers Picked under the authority "picked.documents", which matches the uri
        // built below.
        Robolectric.setupContentProvider(Picked::class.java, "picked.documents")
        // The file is set before the result is delivered, since the provider reads it on every
        // query and open.
        Picked.file = file
        val request = shadowOf(activity).nextStartedActivityForResult
        // This fails unless the screen's last activity started for a result was an
        // ACTION_OPEN_DOCUMENT request.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val answer = Intent().setData(Uri.parse("content://picked.documents/${file.name}")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The result is delivered against the same intent the screen started, so it reaches that
        // request's result handling.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer)
    }

    class Picked : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, file.length())) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * The file is shared by every Picked instance, and it must be set before the first
             * query or open, or the lateinit access throws.
             */
            lateinit var file: File
        }
    }
}
