package cn.renvofen.zs.ui.camera

import android.Manifest
import androidx.appcompat.app.AlertDialog
import cn.renvofen.zs.R
import com.tbruyelle.rxpermissions2.Permission

/**
 * Handles each per-permission result from an RxPermissions request. `permissions` is the requested
 * array, and its last name decides when the album opens.
 */
private class PermissionResultHandler(
    private val permissions: Array<String>,
    private val activity: ControlTestActivity,
) :
    (Permission) -> Unit {
    override operator fun invoke(permission: Permission) {
        when {
            // Only a grant of the last requested name opens the album. Grants of earlier names do
            // nothing here.
            permission.granted -> {
                // `permission.name` is granted !
                if (permissions.last() == permission.name) {
                    activity.viewModel.goToAlbum()
                }
            }

            // The user denied but can still be asked, so explain why and offer to request again.
            permission.shouldShowRequestPermissionRationale -> {
                // Denied permission without ask never again
                val builder: AlertDialog.Builder =
                    AlertDialog.Builder(
                        activity
                    )
                builder.setTitle(R.string.be_careful)
                // The text is please_open, then a permission label, then
                // without_permission_no_work. Names other than fine location and storage get the
                // generic label.
                builder.setMessage(
                    activity.resources
                        .getString(R.string.please_open)
                        + (when (permission.name) {
                    Manifest.permission.ACCESS_FINE_LOCATION -> {
                        activity.resources
                            .getString(R.string.location_permission)
                    }

                    Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                        activity.resources
                            .getString(R.string.storage_permission)
                    }

                    else -> {
                        activity.resources
                            .getString(R.string.permission)
                    }
                })
                        + activity.resources
                    .getString(R.string.without_permission_no_work)
                )
                builder.setPositiveButton(
                    R.string.agree,
                ) { dialog, which ->
                    dialog.dismiss()
                    // Agreeing runs the request again. Cancel only closes the dialog.
                    activity.checkPermissions()
                }
                builder.setNegativeButton(
                    R.string.cancel,
                ) { dialog, which ->
                    dialog.dismiss()
                }
                builder.show()
            }

            else -> {
                // Denied permission with ask never again
                // Need to go to the settings
                val builder: AlertDialog.Builder =
                    AlertDialog.Builder(activity)
                builder.setTitle(R.string.be_careful)
                // Builds the same text as the rationale dialog, so change both together.
                builder.setMessage(
                    activity.resources.getString(R.string.please_open) + (when (permission.name) {
                        Manifest.permission.ACCESS_FINE_LOCATION -> {
                            activity.resources
                                .getString(R.string.location_permission)
                        }

                        Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                            activity.resources
                                .getString(R.string.storage_permission)
                        }

                        else -> {
                            activity.resources
                                .getString(R.string.permission)
                        }
                    }) + activity.resources.getString(
                        R.string.without_permission_no_work
                    )
                )
                // The system will no longer show its prompt, so agreeing opens the system
                // permission screen instead of requesting again.
                builder.setPositiveButton(
                    R.string.agree,
                ) { dialog, which ->
                    dialog.dismiss()
                    activity.goToSystemPermissionUi()
                }
                builder.setNegativeButton(
                    R.string.cancel,
                ) { dialog, which ->
                    dialog.dismiss()
                }
                builder.show()
            }
        }
    }
}
