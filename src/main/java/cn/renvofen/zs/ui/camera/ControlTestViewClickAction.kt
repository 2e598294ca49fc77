/*
 * Routes clicks on the camera control screen, chosen by view id, to the map, full-screen, album,
 * capture and shot-switch actions of the given activity or its viewModel. A null view, or an id
 * that matches no branch, does nothing.
 */
package cn.renvofen.zs.ui.camera

import android.content.pm.ActivityInfo
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope

import m.mifan.ui.widget.PressImageView
import cn.renvofen.zs.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun controlTestViewClick(view: View?, activity: ControlTestActivity) {
    when (view?.id) {
        R.id.viewIconMap -> {
            activity.showMapInfo()
            // The GPS refresh 300 ms later runs on the IO dispatcher in the activity's lifecycle
            // scope, so it is cancelled with the activity.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                activity.viewClickDelayed()
            }
        }

        R.id.viewMapClose -> {
            // Closing the map hides the map panel and shows the overlay. It then clears the map
            // and stops both the location loop and gpsHelper, so no GPS updates keep arriving.
            activity.findViewById<ConstraintLayout>(R.id.mapLy).visibility = View.GONE
            activity.findViewById<View>(R.id.mapOverlay).visibility = View.VISIBLE

            activity.clearMap()
            activity.stopLocationLoop()                             // 停止实时拉取 GPS 数据
            activity.gpsHelper?.stop()

            val constraintLy = activity.findViewById<ConstraintLayout>(R.id.constraintLayoutLy)
            // Once the map panel is gone, ViewClickConstraintUpdate is applied again to
            // actionRecPhoLy inside constraintLayoutLy.
            activity.updateSingleConstraint(constraintLy, R.id.actionRecPhoLy, ViewClickConstraintUpdate)
        }

        R.id.viewDownloadOfflineMap -> {
            activity.refreshMap()
        }

        R.id.viewFullScreen -> {
            // The button's selected state is flipped first, and the orientation is read from the
            // new value: selected gives sensor landscape, unselected gives sensor portrait.
            activity.findViewById<PressImageView>(R.id.viewFullScreen).isSelected =
                        !activity.findViewById<PressImageView>(R.id.viewFullScreen).isSelected
                    activity.requestedOrientation =
                        if (activity.findViewById<PressImageView>(R.id.viewFullScreen).isSelected)
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        else
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        R.id.viewActionAlbum -> {
            // If hasStoragePermission fails, a storage notice is shown first and checkPermissions
            // runs only on confirm.
            if (!activity.hasStoragePermission()) {
                AlertDialog.Builder(activity)
                    .setMessage(R.string.text_storage_permission_trip)
                    .setNegativeButton(R.string.cancel) { _, _ -> }
                    .setPositiveButton(R.string.confirm) { _, _ -> activity.checkPermissions() }
                    .show()
            } else activity.checkPermissions()
        }

        // The portrait and landscape capture buttons both call shotImage.
        R.id.viewActionCapture -> {
            activity.viewModel.shotImage()
        }

        R.id.viewActionCaptureLandscape -> {
            activity.viewModel.shotImage()
        }

        // Both shot-switch buttons call the same switchShot.
        R.id.viewSwitchShot -> {
            activity.viewModel.switchShot()

        }

        R.id.viewSwitchShot1 -> {
            activity.viewModel.switchShot()
        }
    }
}
