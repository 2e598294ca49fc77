/*
 * Extends the map SDK's offline-map activity. On creation it logs the fields of the class two
 * levels above the runtime class and overwrites its needPermissions array by reflection. It then
 * walks the window's view tree, logging each view and tinting every leaf ImageView black after a
 * delay. Back and both closeScr overloads run a main-thread coroutine. It shows a non-cancelable
 * ProgressDialog while WifiStatusObserver's changeNetWorkBindAndWait(1) completes, waits 400 ms,
 * then closes. progressDialog is the shared state: a closeScr call that arrives while a dialog is
 * still showing closes at once without repeating the wait.
 */
package cn.renvofen.mapgd

import android.app.ProgressDialog
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.view.children

import cn.renvofen.caeuicore.ex.setTintColor
import cn.renvofen.caeuicore.wifi.WifiStatusObserver

import com.amap.api.maps.offlinemap.OfflineMapActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GaoDeOfflineMapActivity : OfflineMapActivity() {
    private var progressDialog: ProgressDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        println("======  GaoDeOfflineMapActivity   onCreate")
        // declaredFields lists only fields declared in that class, not inherited ones. A null
        // superclass skips the loop.
        javaClass.superclass?.superclass?.declaredFields?.forEach {
            println("======  GaoDeOfflineMapActivity   Fields  name=${it.name}  it.type.canonicalName=${it.type.canonicalName}")
        }

        // Replace the permissions requested by the SDK activity via reflection
        javaClass.superclass?.superclass?.declaredFields?.filter {
            it.name == "needPermissions"
        }?.forEach {
            println("======  GaoDeOfflineMapActivity  filter  Fields  name=${it.name}")
            // Needed so set can write the field even if it is private.
            it.isAccessible = true
            it.set(
                this, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    arrayOf("android.permission.READ_MEDIA_VIDEO")
                } else {
                    arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
                }
            );
        }
        (window.decorView as ViewGroup).children.forEach {
            println("======== GaoDeOfflineMapActivity  children  it.id=${it.id}  it.class=${it.javaClass.simpleName} ")
            printView(it)
        }
    }

    /**
     * Depth-first recursion: groups are only logged and descended into, while leaves are checked
     * for ImageView and logged.
     */
    private fun printView(itemView: View) {
        if (itemView is ViewGroup) {
            println("======== GaoDeOfflineMapActivity  children1  itemView.id=${itemView.id}  itemView.class=${itemView.javaClass.simpleName} ")
            itemView.children.forEach { subItemView ->
                printView(subItemView)
            }
        } else {

            if(itemView is ImageView){
                // The tint is deferred 300 ms on the decor view's queue. Any exception from
                // setTintColor is printed rather than thrown.
                window.decorView.postDelayed({
                    try {
                        itemView.setTintColor(android.R.color.black)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }, 300)
            }

            println("======== GaoDeOfflineMapActivity  children  itemView.id=${itemView.id}  itemView.class=${itemView.javaClass.simpleName} ")
        }
    }

    /**
     * Back skips super. A non-cancelable dialog covers changeNetWorkBindAndWait(1) and a 400 ms wait,
     * then the activity finishes.
     */
    override fun onBackPressed() {
        // The dialog stays up for the network rebinding plus 400 ms, then it is dismissed and
        // finish is called.
        GlobalScope.launch(context = Dispatchers.Main) {
            progressDialog = ProgressDialog(this@GaoDeOfflineMapActivity)
            progressDialog?.setCancelable(false);
            progressDialog?.setCanceledOnTouchOutside(false);
            progressDialog?.show()
            WifiStatusObserver.instance.changeNetWorkBindAndWait(1)
            delay(400)
            progressDialog?.dismiss()
            finish()
        }
    }

    override fun closeScr() {
        GlobalScope.launch(context = Dispatchers.Main) {
            // A dialog already showing, for example from an earlier close, makes this call skip
            // the wait and close immediately.
            if (progressDialog?.isShowing == true) {
                super.closeScr()
                return@launch
            }
            progressDialog = ProgressDialog(this@GaoDeOfflineMapActivity)
            progressDialog?.setCancelable(false);
            progressDialog?.setCanceledOnTouchOutside(false);
            progressDialog?.show()
            WifiStatusObserver.instance.changeNetWorkBindAndWait(1)
            delay(400)
            progressDialog?.dismiss()
            super.closeScr()
        }
    }

    /**
     * Same flow as closeScr(), with the bundle passed through to super in both branches.
     */
    override fun closeScr(bundle: Bundle?) {
        GlobalScope.launch(context = Dispatchers.Main) {
            if (progressDialog?.isShowing == true) {
                super.closeScr(bundle)
                return@launch
            }
            progressDialog = ProgressDialog(this@GaoDeOfflineMapActivity)
            progressDialog?.setCancelable(false);
            progressDialog?.setCanceledOnTouchOutside(false);
            progressDialog?.show()
            WifiStatusObserver.instance.changeNetWorkBindAndWait(1)
            delay(400)
            progressDialog?.dismiss()
            super.closeScr(bundle)
        }
    }
}
