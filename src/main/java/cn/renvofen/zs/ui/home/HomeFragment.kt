/*
 * Home screen with three actions: add a device, open the local album and open settings. Adding
 * needs fine location permission and an enabled location provider before
 * ConnectionViewModel.connection is called. The Event callbacks then show loading, failure and
 * Wi-Fi dialogs, or move to the device list, guide page or settings. The album action asks for
 * storage or media permissions through RxPermissions and opens LocalCameraAlbumActivity once they
 * are granted. onViewInit must run before any click or callback, because it assigns the lateinit
 * permission helper and view model.
 */
package cn.renvofen.zs.ui.home

import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavOptions
import androidx.navigation.Navigation

import cn.renvofen.caeuicore.isLocationProviderEnabled
import cn.renvofen.caeuicore.openLocationSettings
import cn.renvofen.caeuicore.showNotConnectedTargetWifiDialog
import cn.renvofen.caeuicore.widget.LoadingDialog
import cn.renvofen.zs.R
import cn.renvofen.zs.ui.BaseFragment
import cn.renvofen.zs.ui.camera.ControlActivity
import cn.renvofen.zs.ui.camera.album.LocalCameraAlbumActivity
import cn.renvofen.zs.ui.home.viewmodel.ConnectionViewModel
import cn.renvofen.zs.ui.setting.SettingActivity

import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions

import kotlin.LazyThreadSafetyMode

import m.mifan.acase.core.DeviceInfo
import m.mifan.ui.widget.PressImageView
import m.mifan.ui.widget.PressTextView

class HomeFragment : BaseFragment(), ConnectionViewModel.Event {
    /**
     * Blocks a second album launch for 2000 ms after one starts, because a single request can emit
     * several granted results.
     */
    var gotoAlbum: Boolean = false

    private lateinit var rxPermissions: RxPermissions

    private lateinit var viewModel: ConnectionViewModel

    override fun layout() = R.layout.frg_home

    override fun onViewInit() {
        super.onViewInit()

        rxPermissions = RxPermissions(requireActivity())

        // The view model class needs a public constructor taking exactly (LifecycleOwner,
        // Context), or getConstructor throws NoSuchMethodException; this fragment is passed as the
        // lifecycle owner.
        viewModel = ConnectionViewModel::class.java.getConstructor(LifecycleOwner::class.java, Context::class.java)
            .newInstance(this, requireContext())
        // This fragment implements ConnectionViewModel.Event and is handed to the view model here.
        viewModel.init(this)

        requireView().findViewById<PressTextView>(R.id.viewActionAdd).setOnClickListener {
            if (checkLocationPermissions().isNotEmpty()) {
                if (hasLocationPermission()) {
                    checkPermissions(
                        arrayOf(
                            android.Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    )
                } else {
                    // Explains why location is needed first; the permission request runs only if
                    // the user confirms, and cancel does nothing.
                    AlertDialog.Builder(requireContext())
                        .setMessage(R.string.text_location_permission_trip_2)
                        .setNegativeButton(R.string.cancel) { _, _ ->

                        }
                        .setPositiveButton(R.string.confirm) { _, _ ->
                            checkPermissions(
                                arrayOf(
                                    android.Manifest.permission.ACCESS_FINE_LOCATION
                                )
                            )
                        }
                        .show()
                }
            } else if (!isLocationProviderEnabled()) {
                // Reached when the permission is held but location services are off; confirming
                // opens the system location settings instead of connecting.
                AlertDialog.Builder(requireContext())
                    .setMessage(R.string.text_please_open_location_service)
                    .setPositiveButton(R.string.confirm) { _, _ ->
                        openLocationSettings()
                    }
                    .setNegativeButton(R.string.cancel) { _, _ ->
                    }
                    .show()
            } else {
                // Reached only with fine location granted and a location provider enabled.
                viewModel.connection()
            }
        }
        requireView().findViewById<PressImageView>(R.id.viewActionAlbum)
            .setOnClickListener {
                // On API 33 and above, storage access is split into per-media read permissions, so
                // all three are requested; older versions ask for WRITE_EXTERNAL_STORAGE alone.
                val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    arrayOf(
                        android.Manifest.permission.READ_MEDIA_VIDEO,
                        android.Manifest.permission.READ_MEDIA_IMAGES,
                        android.Manifest.permission.READ_MEDIA_AUDIO,
                    )
                } else {
                    arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
                // When the permission is already held, the request runs without the explanation
                // dialog.
                if (hasStoragePermission()) {
                    checkPermissions(permissions)
                } else {
                    AlertDialog.Builder(requireContext())
                        .setMessage(R.string.text_storage_permission_trip)
                        .setNegativeButton(R.string.cancel) { _, _ ->

                        }
                        .setPositiveButton(R.string.confirm) { _, _ ->
                            checkPermissions(permissions)
                        }
                        .show()
                }
            }

        requireView().findViewById<PressImageView>(R.id.viewActionSettings)
            .setOnClickListener {
                startActivity(Intent(requireContext(), SettingActivity::class.java))
            }
    }

    override fun onNotConnectionTargetWifi() {
        showNotConnectedTargetWifiDialog(requireContext())
    }

    override fun onConnectionSuccess(info: DeviceInfo) {
        // popUpTo the device list (not inclusive) with single top clears the screens above an
        // existing device list entry and avoids stacking a second copy; ControlActivity then opens
        // over it.
        Navigation.findNavController(requireView().findViewById<View>(R.id.viewActionAdd))
            .navigate(
                R.id.deviceListFragment, null, NavOptions.Builder()
                    .setPopUpTo(R.id.deviceListFragment, false)
                    .setLaunchSingleTop(true)
                    .build()
            )
        startActivity(Intent(requireContext(), ControlActivity::class.java))
    }

    override fun onToSetting(info: DeviceInfo) {
        startActivity(Intent(requireContext(), SettingActivity::class.java))
    }

    override fun onConnectionFailed() {
        // No buttons are set, so the dialog closes only by being cancelled, for example by a back
        // press.
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.case_ui_core_connection_failed)
            .show()
    }

    override fun onToGuidePage() {
        Navigation.findNavController(requireView().findViewById<View>(R.id.viewActionAdd))
            .navigate(R.id.guidePageFragment)
    }

    /**
     * Built on first use, which needs an attached context; NONE skips locking, so it must first be
     * read from one thread.
     */
    private val loadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(requireContext())
    }

    override fun onShowLoading(loading: Boolean) {
        if (loading) {
            loadingDialog.show()
        } else {
            loadingDialog.hide()
        }
    }

    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            requireContext(),
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasStoragePermission(): Boolean {
        // On API 33 and above, READ_MEDIA_VIDEO is the only one of the three media permissions
        // checked here.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            android.Manifest.permission.READ_MEDIA_VIDEO
        } else {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
        return ContextCompat.checkSelfPermission(
            requireContext(),
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun checkPermissions(permissionArray: Array<String>) {
        // requestEach emits one Permission per name, so on API 33 and above three granted results
        // can arrive for one tap.
        rxPermissions.requestEach(*permissionArray)
            .subscribe { permission: Permission ->
                if (permission.granted) {
                    // The first array entry tells a storage request from a location request;
                    // granted location permission opens nothing here.
                    if (permissionArray.first() == android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        || permissionArray.first() == android.Manifest.permission.READ_MEDIA_VIDEO
                    ) {
                        if (!gotoAlbum) {
                            startActivity(
                                Intent(
                                    requireContext(),
                                    LocalCameraAlbumActivity::class.java
                                )
                            )
                            gotoAlbum = true
                            // The no-argument Handler posts to the calling thread's looper; after
                            // 2000 ms the album can be opened again.
                            Handler().postDelayed({
                                gotoAlbum = false
                            }, 2000)
                        }
                    }
                }
            }
    }

    private fun goToSystemPermissionUi() {
        val intent = Intent()
        intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
        intent.action = ACTION_APPLICATION_DETAILS_SETTINGS
        // The "package" scheme with this app's package name makes the intent target this app's
        // details page in system settings.
        intent.data = Uri.fromParts("package", requireContext().packageName, null)
        startActivity(intent)
    }

    /**
     * 检查所需权限
     *
     * @return 权限不足时，返回所需权限组；权限本足，返回空列表
     */
    private fun checkLocationPermissions(): List<String> {
        // With a single permission in the array, the result has either no entries or just
        // ACCESS_FINE_LOCATION.
        val permissions = ArrayList<String>()
        arrayOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ).forEach {
            val has =
                ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
            if (!has) {
                permissions.add(it)
            }
        }
        return permissions
    }
}
