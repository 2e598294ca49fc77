/*
 * Shows the camera's preference list and serves as the PreferenceViewModel.Event sink: the view
 * model loads preferences and calls back here, and this activity fills the RecyclerView adapter
 * and opens device, storage and Wi-Fi screens. A file upload starts from the document picker.
 * onActivityResult resolves or copies the chosen file and passes it to viewModel.uploadFile, while
 * onShowProgress drives the upload dialog. A back press only calls viewModel.destroy; the screen
 * closes when onFinish runs super.onBackPressed.
 */
package cn.renvofen.zs.ui.camera.preferences

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import cn.renvofen.caeuicore.LogEx
import cn.renvofen.caeuicore.pushActivity
import cn.renvofen.caeuicore.toast
import cn.renvofen.caeuicore.unFastClick
import cn.renvofen.zs.App
import cn.renvofen.zs.R
import cn.renvofen.zs.ui.camera.AboutDeviceActivity
import cn.renvofen.zs.ui.camera.CameraActivity
import cn.renvofen.zs.ui.camera.StorageInfoActivity
import cn.renvofen.zs.ui.camera.WifiInfoActivity
import cn.renvofen.zs.ui.camera.preferences.widget.HeaderView
import cn.renvofen.zs.ui.camera.preferences.widget.NormalPreferenceView
import cn.renvofen.zs.ui.dialog.SelectSDCardTypeBottomDialog
import java.io.File
import m.mifan.acase.core.fw.FileUtils
import m.mifan.acase.core.preferences.AboutPreference
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.PreferenceAdapter
import m.mifan.acase.core.preferences.PreferenceView
import m.mifan.acase.core.preferences.PreferenceViewBuilder
import m.mifan.acase.core.preferences.StoragePreference
import m.mifan.acase.core.preferences.setupPreferences
import m.mifan.ui.widget.SimpleToolbar

class PreferencesActivity : CameraActivity(),PreferenceViewModel.Event{
    private lateinit var viewModel:PreferenceViewModel
    private lateinit var adapter: PreferenceAdapter
    /**
     * Columns read for the picked document's display name and size.
     */
    private val FILE_PROJECTION = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = resources.getColor(R.color.colorPrimary)
        setContentView(R.layout.activity_preferences)
        findViewById<SimpleToolbar>(R.id.viewToolbar).setNavigationOnClickListener {
            it.unFastClick { onBackPressed() }
        }
        // The view model is built by reflection through its (LifecycleOwner, Context) constructor,
        // with this activity passed as both, so it is ready before setupPreferences receives it
        // below.
        val viewModel = PreferenceViewModel::class.java.getConstructor(LifecycleOwner::class.java,Context::class.java)
            .newInstance(this,this)
        this.viewModel = viewModel
        // This activity implements PreferenceViewModel.Event and is passed in here.
        viewModel.init(this)
        // Header rows use HeaderView and all other rows use NormalPreferenceView.
        val viewBuilder = object :PreferenceViewBuilder{
            override fun getHeaderView(context: Context): PreferenceView {
                return HeaderView(context)
            }

            override fun getItemView(context: Context): PreferenceView {
                return NormalPreferenceView(context)
            }
        }
        // The adapter is stored so that onLoadPreferences can push new lists into it.
        adapter = findViewById<RecyclerView>(R.id.viewRecyclerView).setupPreferences(viewBuilder,viewModel)
    }


    override fun onLoadPreferences(list: List<Preference>) {
        adapter.submitList(list)
    }

    override fun onActionClickAboutDevice() {
        pushActivity(AboutDeviceActivity::class.java)
    }

    /**
     * Each AboutPreference field travels as its own string-keyed extra.
     */
    override fun onActionClickAboutDevice(preference: AboutPreference) {
        val intent = Intent(this,AboutDeviceActivity::class.java)
        intent.putExtra("title",preference.title)
        intent.putExtra("loginInfo",preference.loginInfo)
        intent.putExtra("loginInfo0",preference.loginInfo0)
        intent.putExtra("loginInfo1",preference.loginInfo1)
        intent.putExtra("loginInfo2",preference.loginInfo2)
        intent.putExtra("runningTime",preference.runningTime)
        intent.putExtra("fwVersion",preference.fwVersion)
        startActivity(intent)
    }

    override fun onActionClickStorage() {
        val intent = Intent(this,StorageInfoActivity::class.java)
        // Started for a result: if StorageInfoActivity returns RESULT_FORMAT_CODE under
        // REQUEST_FORMAT_CODE, the preferences are reloaded.
        startActivityForResult(intent, REQUEST_FORMAT_CODE)
    }

    override fun onSelectEMMCCard(preference: StoragePreference) {
        val dialog = SelectSDCardTypeBottomDialog()
        dialog.setOnTypeSelectListener(object : SelectSDCardTypeBottomDialog.OnTypeSelectListener{
            override fun onSelected(type: Int) {
                // Dialog types are shifted down by one, so type 1 sends 0 and type 2 sends 1; any
                // other type changes nothing.
                when(type){
                    1->{
                        viewModel.changeCardToStorage(preference,0)
                    }
                    2->{
                        viewModel.changeCardToStorage(preference,1)
                    }
                }
            }
        })
        dialog.showDialog(supportFragmentManager)
    }

    override fun onActionClickStorage(preference: StoragePreference,type: Int) {
        val intent = Intent(this,StorageInfoActivity::class.java)
        intent.putExtra("title",preference.title)
        intent.putExtra("formatId",preference.formatId)
        intent.putExtra("storageId",preference.key)
        intent.putExtra("description",preference.description)
        intent.putExtra("type",type)
        // The same request code applies here, so a returned RESULT_FORMAT_CODE also reloads the
        // list.
        startActivityForResult(intent, REQUEST_FORMAT_CODE)
    }

    override fun onActionClickWifiName(preference: Preference) {
        // The boolean is false for the name item and true for the password item below.
        WifiInfoActivity.open(this,false,preference.title,preference.key)
    }

    override fun onActionClickWifiPassword(preference: Preference) {
        WifiInfoActivity.open(this,true,preference.title,preference.key)
    }

    override fun onActionSelectFile() {
        // Any openable file type may be picked; the result comes back as
        // REQUEST_CODE_FOR_SINGLE_FILE.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        startActivityForResult(intent, REQUEST_CODE_FOR_SINGLE_FILE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        println("=========== onActivityResult  requestCode=$requestCode  resultCode=$resultCode")
        // There are three outcomes: a picked file is uploaded, a picker result without RESULT_OK
        // shows the no-file message, and a successful format result reloads the list.
        if (requestCode == REQUEST_CODE_FOR_SINGLE_FILE && resultCode == Activity.RESULT_OK){
            if (data != null){
                try {
                    // A result with no URI throws here, and the catch below reports it as no file.
                    val uri = data.data!!
                    var fileSize  = ""
                    var displayName = ""
                    val cursor = contentResolver.query(uri, FILE_PROJECTION, null, null, null, null)
                    // If the cursor is null or has no rows, name and size keep their initial
                    // values.
                    if (cursor != null && cursor.moveToFirst()){
                        displayName = cursor.getString(cursor.getColumnIndexOrThrow(FILE_PROJECTION[0]))
                        fileSize = cursor.getString(cursor.getColumnIndexOrThrow(FILE_PROJECTION[1]))
                    }
                    cursor?.close()
                    Log.d("123->","displayName=$displayName    fileSize：$fileSize")
                    LogEx.logTag ("displayName=$displayName    fileSize：$fileSize","ota")
                    // Below Android 10 the URI is turned into a file path and uploaded directly;
                    // from Android 10 on, the content is copied into the cache through a file
                    // descriptor.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                        val file = FileUtils.getPath(this,uri)
                        LogEx.logTag ("低版本  filePath=$file  fileSize=${File(file).length()}","ota")
                        viewModel.uploadFile(File(file))
                    }else{
                        // Only the read and write grant bits of the returned flags are kept for
                        // the persistable permission.
                        val flag = data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION.or(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                        contentResolver.takePersistableUriPermission(uri, flag)
                        val fd = contentResolver.openFileDescriptor(uri,"r")?.fileDescriptor
                        val filePath = FileUtils.saveFileToCache(this,fd,displayName)
                        Log.d("123->","saveFileToCache  filePath=$filePath  fileSize=${File(filePath).length()}")
                         LogEx.logTag ("saveFileToCache  filePath=$filePath  fileSize=${File(filePath).length()}","ota")
                        // A copy of zero length counts as no file.
                        if (File(filePath).length()>0){
                            viewModel.uploadFile(File(filePath))
                        }else{
                            onShowMessage(R.string.text_no_file)
                        }
                    }
                }catch (e:Exception){
                    // Any failure in resolving, copying or uploading setup ends with the same
                    // no-file message.
                    e.printStackTrace()
                    onShowMessage(R.string.text_no_file)
                }
            }else{
                onShowMessage(R.string.text_no_file)
            }
        }else if (requestCode == REQUEST_CODE_FOR_SINGLE_FILE){
            onShowMessage(R.string.text_no_file)
        }else if (requestCode == REQUEST_FORMAT_CODE && resultCode == RESULT_FORMAT_CODE){
            viewModel.loadPreferences()
        }
        // The base class sees every result, whichever branch ran.
        super.onActivityResult(requestCode, resultCode, data)
    }
    /**
     * One dialog is kept and reused across progress updates until hidden.
     */
    private var dialog:UploadDialog? = null
    /**
     * Each call with show set pauses the heartbeat; the first call creates and shows the dialog,
     * and a later call with progress 0 shows it again. Progress is cut to an int, so 42.7 becomes
     * 42. Hiding restarts the heartbeat.
     */
    override fun onShowProgress(show: Boolean, progress: Float) {
        if (show){
            App.sInstance.pauseSendHeart()
            if (dialog == null){
                dialog = UploadDialog()
                dialog?.showDialog(supportFragmentManager)
            }else if (progress == 0f && dialog != null){
                dialog?.showDialog(supportFragmentManager)
            }
            dialog?.setProgress(progress.toInt())
        }else{
            dialog?.hideDialog()
            App.sInstance.startSendHeart()
        }
    }

    /**
     * This is where the screen actually closes, through the base back handling.
     */
    override fun onFinish() {
        super.onBackPressed()
    }

    override fun onLoading(show: Boolean) = loadingDialog.invoke(show)

    override fun onShowMessage(resId: Int) = toast(resId)

    /**
     * The back press is handed to the view model instead of closing the screen here.
     */
    override fun onBackPressed() {
        viewModel.destroy()
    }


    companion object{
        const val REQUEST_CODE_FOR_SINGLE_FILE = 4311
        const val REQUEST_CODE_FOR_DOCUMENT_DIR = 1234
        const val REQUEST_FORMAT_CODE = 1112
        /**
         * A custom result code that StorageInfoActivity can return to request a reload of the
         * preferences.
         */
        const val RESULT_FORMAT_CODE = 2221
    }


}
