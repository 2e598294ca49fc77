/*
 * Maps the id of a clicked view to an action on ControlActivity: closing or refreshing the map,
 * switching shots, toggling orientation, opening the album behind a storage-permission check, and
 * capturing. The class is itself a () -> Unit, so a caller can hold it and invoke it with no
 * arguments. It keeps no state beyond the view and activity it was built with, and ids not listed
 * here do nothing.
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

/**
 * Handles a click on one of the control screen's views.
 */
internal class ViewClickAction(private val view: View, private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        when (view.id) {
            R.id.viewIconMap -> {
                activity.showMapInfo()
                // The GPS refresh 300 ms later runs on the IO dispatcher in the activity's lifecycle
                // scope, so it is cancelled when the activity is destroyed.
                activity.lifecycleScope.launch(Dispatchers.IO) { activity.refreshGpsinfoAfterDelay() }
            }
            // Both shot-switch buttons lead to the same view-model call.
            R.id.viewSwitchShot1,R.id.viewSwitchShot->{
                activity.viewModel.switchShot()
            }
            // Closing the map hides its panel and shows the overlay, then stops map, location loop
            // and GPS work before putting the record button's constraints back.
            R.id.viewMapClose->{
                activity.findViewById<ConstraintLayout>(R.id.mapLy).visibility = View.GONE
                activity.findViewById<View>(R.id.mapOverlay).visibility = View.VISIBLE
                activity.clearMap()
                activity.stopLocationLoop()
                // gpsHelper may be null, in which case stop is skipped.
                activity.gpsHelper?.stop()

                activity.updateSingleConstraint(activity.findViewById<ConstraintLayout>(R.id.constraintLayoutLy), R.id.actionRecPhoLy, ResetRecordButtonConstraints)
            }
            R.id.viewDownloadOfflineMap->{
                activity.refreshMap()
            }
            R.id.viewFullScreen->{
                // The selected flag holds the mode: an unselected button becomes selected on click
                // and the next line picks SENSOR_LANDSCAPE; a second click clears it and picks
                // SENSOR_PORTRAIT.
                activity.findViewById<PressImageView>(R.id.viewFullScreen).isSelected = !activity.findViewById<PressImageView>(R.id.viewFullScreen).isSelected
                activity.requestedOrientation = if (activity.findViewById<PressImageView>(R.id.viewFullScreen).isSelected){
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }else{
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }
            }
            R.id.viewActionAlbum->{
                // When hasStoragePermission is false an explanation dialog comes first; only confirm
                // goes on to checkPermissions, cancel does nothing.
                if (activity.hasStoragePermission()){
                    activity.checkPermissions()
                }else{
                    AlertDialog.Builder(activity)
                        .setMessage(R.string.text_storage_permission_trip)
                        .setNegativeButton(R.string.cancel){ _, _ ->  }
                        .setPositiveButton(R.string.confirm){ _, _ ->
                            activity.checkPermissions()
                        }
                        .show()
                }
            }
            // Capture from the portrait and landscape buttons is the same action.
            R.id.viewActionCapture,R.id.viewActionCaptureLandscape->{
                activity.viewModel.shotImage()
            }

        }
    }
}
