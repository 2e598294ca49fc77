/*
 * Handles each per-permission result from RxPermissions. A granted result can open the album. A
 * denial that still allows a rationale shows a dialog whose Agree re-runs
 * activity.checkPermissions(). Any other denial shows the same message, but Agree opens the system
 * permission screen through goToSystemPermissionUi(). Cancel only dismisses either dialog.
 */
package cn.renvofen.zs.ui.camera

import android.Manifest
import androidx.appcompat.app.AlertDialog
import cn.renvofen.zs.R
import com.tbruyelle.rxpermissions2.Permission

class PermissionResultHandler(
    private val permissions: Array<String>,
    private val activity: ControlActivity
) : Function1<Permission, Unit> {
    override fun invoke(permission: Permission) {
        if (permission.granted) {
            // The album opens only on the result for the last name in permissions, whatever
            // happened to earlier ones; an empty array makes last() throw.
            if (permissions.last() == permission.name)
                activity.viewModel.goToAlbum()
        } else if (permission.shouldShowRequestPermissionRationale) {
            AlertDialog.Builder(activity).let {
                it.setTitle(R.string.be_careful)
                // The message is please_open, then a name (location, storage, or the generic
                // permission string for anything else), then without_permission_no_work.
                it.setMessage(activity.resources.getString(R.string.please_open) + when (permission.name) {
                    Manifest.permission.ACCESS_FINE_LOCATION -> activity.resources.getString(R.string.location_permission)
                    Manifest.permission.WRITE_EXTERNAL_STORAGE -> activity.resources.getString(R.string.storage_permission)
                    else -> activity.resources.getString(R.string.permission)
                } + activity.resources.getString(R.string.without_permission_no_work))
                it.setPositiveButton(R.string.agree) { dialog, which ->
                    dialog.dismiss()
                    activity.checkPermissions()
                }
                it.setNegativeButton(R.string.cancel) { dialog, which ->
                    dialog.dismiss()
                }
                it
            }.show()
        } else {
            AlertDialog.Builder(activity).let {
                it.setTitle(R.string.be_careful)
                it.setMessage(activity.resources.getString(R.string.please_open) + when (permission.name) {
                    Manifest.permission.ACCESS_FINE_LOCATION -> activity.resources.getString(R.string.location_permission)
                    Manifest.permission.WRITE_EXTERNAL_STORAGE -> activity.resources.getString(R.string.storage_permission)
                    else -> activity.resources.getString(R.string.permission)
                } + activity.resources.getString(R.string.without_permission_no_work))
                it.setPositiveButton(R.string.agree) { dialog, which ->
                    dialog.dismiss()
                    activity.goToSystemPermissionUi()
                }
                it.setNegativeButton(R.string.cancel) { dialog, which ->
                    dialog.dismiss()
                }
                it
            }.show()
        }
    }
}
