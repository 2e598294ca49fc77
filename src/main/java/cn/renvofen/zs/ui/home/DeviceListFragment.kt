/*
 * Lists saved devices in a RecyclerView and hands connecting, deleting and loading to
 * DeviceListViewModel, which answers through the DeviceListViewModel.Event callbacks this fragment
 * implements. onViewInit builds the view model and the empty adapter, then calls loadDeviceList.
 * The list reloads again on each onResume, and whenever the WifiObserver set up in
 * onActivityCreated reports a lost or new connection while visible. The album button checks media
 * or storage permission, requests it through RxPermissions and opens the local album. The
 * gotoAlbum flag blocks a second launch for two seconds. Removing the last device navigates by
 * action_to_home.
 */
package cn.renvofen.zs.ui.home

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.renvofen.caeuicore.LogEx
import cn.renvofen.caeuicore.isLocationProviderEnabled
import cn.renvofen.caeuicore.openLocationSettings
import cn.renvofen.caeuicore.setSingleClickWithDisable
import cn.renvofen.caeuicore.showNotConnectedTargetWifiDialog
import cn.renvofen.caeuicore.widget.LoadingDialog
import cn.renvofen.zs.BuildConfig
import cn.renvofen.zs.R
import cn.renvofen.zs.ui.BaseFragment
import cn.renvofen.zs.ui.camera.ControlActivity
import cn.renvofen.zs.ui.camera.album.LocalCameraAlbumActivity
import cn.renvofen.zs.ui.home.viewmodel.DeviceListViewModel
import cn.renvofen.zs.ui.setting.SettingActivity
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import m.mifan.acase.core.DeviceInfo
import m.mifan.acase.core.WifiObserver
import m.mifan.ui.widget.PressImageView

/**
 * 设备列表
 */
class DeviceListFragment : BaseFragment(), DeviceListViewModel.Event {

   /**
    * Passed into DeviceListAdapter, so its methods receive a row's adapter position or its bean.
    */
   inner class Presenter {
      fun connectDevice(position: Int) {
         // Returns early when isFastClick reports true, so a quick second tap does nothing.
         if (isFastClick())
            return

         val item = listAdapter.getItem(position)
         // hasConnected picks the path. When it is true, the view model connects and reports back
         // through the Event callbacks below. When it is false, the user is sent to the system
         // Wi-Fi settings to join the device first.
         if (item.hasConnected) {
            viewModel.connection()
         } else {
            AlertDialog.Builder(requireContext())
               .setMessage(R.string.case_ui_core_device_disconnect_tips)
               .setNegativeButton(android.R.string.cancel, null)
               .setPositiveButton(android.R.string.ok) { _, _ ->
                  startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
               }
               .show()
         }
      }


      @SuppressLint("CheckResult")
      fun deleteDevice(item: DeviceBean) {
         // The delete happens only on OK. Cancel leaves both the list and the view model
         // untouched.
         AlertDialog.Builder(requireContext())
            .setMessage(R.string.case_ui_core_delete_device_tips)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
               viewModel.deleteDevice(item)
            }
            .show()
      }
   }

   /**
    * Set in onViewInit, and any use before that throws. That includes the WifiObserver callbacks
    * and onResume.
    */
   private lateinit var viewModel: DeviceListViewModel

   private lateinit var listAdapter: DeviceListAdapter

   override fun layout(): Int {
      return R.layout.fragment_device_list
   }

   /**
    * Built on the first show or hide from requireContext(). NONE drops locking, which assumes the
    * dialog is used from one thread.
    */
   private val loadingDialog: LoadingDialog by lazy(LazyThreadSafetyMode.NONE) {
      LoadingDialog(requireContext())
   }

   private lateinit var rxPermissions: RxPermissions
   /**
    * Set to true when the album opens and cleared 2000 ms later. While it is true,
    * checkPermissions does not open the album again.
    */
   private var gotoAlbum = false

   fun getGotoAlbum(): Boolean {
      return gotoAlbum
   }

   fun setGotoAlbum(gotoAlbum: Boolean) {
      this.gotoAlbum = gotoAlbum
   }

   override fun onActivityCreated(savedInstanceState: Bundle?) {
      super.onActivityCreated(savedInstanceState)
      rxPermissions = RxPermissions(requireActivity())
      // Both callbacks reload the list only when visible is true.
      WifiObserver(requireActivity(), object : WifiObserver.Event {
         override fun onLost(visible: Boolean) {
            if (visible)
               viewModel.loadDeviceList()
         }

         override fun onConnection(visible: Boolean) {
            if (visible)
               viewModel.loadDeviceList()
         }
      })
   }

   override fun onViewInit() {
      super.onViewInit()
      requireView().findViewById<Toolbar>(R.id.topTitle).inflateMenu(R.menu.menu_device_list)
      // Built by reflection through the (LifecycleOwner, Context) constructor, with this fragment
      // as owner. init(this) then hands the fragment over as the Event receiver.
      viewModel = DeviceListViewModel::class.java
         .getConstructor(LifecycleOwner::class.java, Context::class.java)
         .newInstance(this, requireContext())
      viewModel.init(this)

      // The adapter starts empty, and initData later fills it.
      listAdapter = DeviceListAdapter(ArrayList(), Presenter())
      requireView().findViewById<RecyclerView>(R.id.recyclerDevice).adapter = listAdapter
      requireView().findViewById<RecyclerView>(R.id.recyclerDevice).layoutManager =
         LinearLayoutManager(requireContext()).apply { orientation = RecyclerView.VERTICAL }

      // The dialog only prompts. Cancelling leaves location off, and loading goes on anyway.
      if (!isLocationProviderEnabled()) {
         AlertDialog.Builder(requireContext())
            .setMessage(R.string.text_please_open_location_service)
            .setPositiveButton(R.string.confirm) { _, _ ->
               openLocationSettings()
            }.setNegativeButton(R.string.cancel) { _, _ ->
            }.show()
      }

      viewModel.loadDeviceList()
      println("salkhukajfgasufgabs")

      requireView().findViewById<PressImageView>(R.id.viewActionAlbum)
         .setSingleClickWithDisable {

            // When the permission is already held, checkPermissions runs at once. Otherwise an
            // explanation dialog comes first, and only Confirm goes on to the request.
            if (hasStoragePermission()) {
               checkPermissions()
            } else {
               AlertDialog.Builder(requireContext()).setMessage(R.string.text_storage_permission_trip)
                  .setNegativeButton(R.string.cancel) { _, _ ->
                  }.setPositiveButton(R.string.confirm) { _, _ ->
                     checkPermissions()
                  }.show()
            }
         }

      requireView().findViewById<PressImageView>(R.id.viewActionSettings).setOnClickListener {
         startActivity(Intent(requireContext(), SettingActivity::class.java))
      }
      // Returns true for every item, so every menu click counts as handled. Only menuAddDevice
      // navigates.
      requireView().findViewById<Toolbar>(R.id.topTitle).setOnMenuItemClickListener {
         if (it.itemId == R.id.menuAddDevice) {
            val controller = Navigation.findNavController(requireView().findViewById<Toolbar>(
               R.id.topTitle))
            controller.navigate(R.id.action_to_home)
         }
         true
      }
      // The log button is shown only when BuildConfig.HAS_LOG is true.
      requireView().findViewById<Button>(R.id.viewLog).visibility =
         if (BuildConfig.HAS_LOG) View.VISIBLE else View.GONE
      requireView().findViewById<Button>(R.id.viewLog).setOnClickListener {
         LogEx.showLogDialog(requireContext(), "http")
      }

   }

   private fun hasStoragePermission(): Boolean {
      // On API 33 (TIRAMISU) and up, only READ_MEDIA_VIDEO is checked. Below that,
      // WRITE_EXTERNAL_STORAGE is checked.
      val permission = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         Manifest.permission.READ_MEDIA_VIDEO
      }else{
         Manifest.permission.WRITE_EXTERNAL_STORAGE
      }
      return ContextCompat.checkSelfPermission(
         requireContext(),
         permission
      ) == PackageManager.PERMISSION_GRANTED
   }
   @SuppressLint("CheckResult")
   private fun checkPermissions() {
      // On API 33 and up all three media permissions are requested, so three results arrive in the
      // order video, images, audio.
      val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         arrayOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO)
      } else {
         arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
      }
      rxPermissions
         .requestEach(
            *permissions

         )
         .subscribe { permission: Permission ->

            when {
               permission.granted -> {
                  // requestEach emits one result per name in request order. Acting only on the
                  // first one opens the album at most once per request. On API 33+ the first name
                  // is READ_MEDIA_VIDEO, which stands for the media permissions as in
                  // hasStoragePermission.
                  if (permissions.first() == permission.name) {
                     if (!gotoAlbum) {
                        startActivity(Intent(requireContext(), LocalCameraAlbumActivity::class.java))
                        gotoAlbum = true
                        // The delayed reset means a second tap within two seconds finds gotoAlbum
                        // true and opens nothing. A tap after that can open the album again.
                        val handler = Handler()
                        handler.postDelayed({
                           gotoAlbum = false
                        },2000)
                     }
                  }
               }
               // A denial in either branch does nothing, so the album stays closed and the user
               // sees no message.
               permission.shouldShowRequestPermissionRationale -> {
                  /**
                   * 用户拒绝了该权限，没有选中『不再询问』（Never ask again）,
                   * 那么下次再次启动时，还会提示请求权限的对话框
                   */
               }
               else -> {
                  /**
                   * 用户拒绝了该权限，并且选中『不再询问』
                   */
               }
            }
         }
   }

   /**
    * Opens this app's page in system settings, using a "package" URI built from the package name.
    * NEW_TASK lets the page start in its own task.
    */
   private fun goToSystemPermissionUi() {
      val intent = Intent()
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
      intent.data = Uri.fromParts("package", requireContext().packageName, null)
      startActivity(intent)
   }

   override fun onDeleteDevice(bean: DeviceBean) {
      // The bean is removed first, so itemCount already counts the remaining rows. For example,
      // deleting the only device leaves 0, which triggers the navigation.
      listAdapter.remove(bean)
      if (listAdapter.itemCount == 0) {
         // The RecyclerView is just a view inside the nav host, used to find the controller.
         val controller = Navigation.findNavController(
            requireView()
               .findViewById<RecyclerView>(
                  R.id.recyclerDevice
               )
         )
         controller.navigate(R.id.action_to_home)
      }
   }

   override fun onResume() {
      super.onResume()
      // Reloads on every return, for example back from the Wi-Fi settings or ControlActivity, so
      // the rows show the current connection state.
      viewModel.loadDeviceList()
   }

   override fun onNotConnectionTargetWifi() {
      showNotConnectedTargetWifiDialog(requireContext())
   }

   override fun onConnectionSuccess(info: DeviceInfo) {
      // The DeviceInfo is not passed on, and ControlActivity starts with a plain intent. The same
      // holds for onToSetting.
      startActivity(Intent(requireContext(), ControlActivity::class.java))
   }

   override fun onToSetting(info: DeviceInfo) {
      startActivity(Intent(requireContext(), SettingActivity::class.java))
   }

   override fun onConnectionFailed() {
      AlertDialog.Builder(requireContext())
         .setMessage(R.string.case_ui_core_connection_failed)
         .show()
   }

   override fun onShowLoading(loading: Boolean) {
      if (loading)
         loadingDialog.show()
      else
         loadingDialog.hide()
   }

   override fun initData(list: List<DeviceBean>) {
      // The adapter is cleared first so each load replaces the old rows instead of adding to them.
      listAdapter.clear()
      listAdapter.addList(list)
   }
}
