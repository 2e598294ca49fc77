// Stand-in for RxPermissions (RxJava 2): a small working replacement that checks each permission with
// ContextCompat.checkSelfPermission, asks for the missing ones through the activity's Activity Result
// registry (RequestMultiplePermissions) and emits one Permission per requested name.
package com.tbruyelle.rxpermissions2

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import java.util.concurrent.atomic.AtomicInteger

/**
 * Asks the user for runtime permissions on behalf of [activity], which must be a ComponentActivity
 * (e.g. a FragmentActivity). Subscribe on the main thread.
 */
class RxPermissions(activity: Activity) {
    private val activity: ComponentActivity = requireNotNull(activity as? ComponentActivity) {
        "RxPermissions needs a ComponentActivity, got ${activity.javaClass.name}"
    }

    /**
     * On subscription, asks for those of [permissions] that are not granted (nothing is asked when
     * all are), then emits a [Permission] for each name in the given order and completes.
     */
    fun requestEach(vararg permissions: String): Observable<Permission> = Observable.create { emitter ->
        val missing = permissions.filterNot { isGranted(it) }.distinct()
        if (missing.isEmpty()) {
            emitResults(emitter, permissions, emptyMap())
            return@create
        }
        val key = "com.tbruyelle.rxpermissions2#" + nextKey.getAndIncrement()
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        launcher = activity.activityResultRegistry.register(
            key,
            ActivityResultContracts.RequestMultiplePermissions()
        ) { results ->
            launcher.unregister()
            emitResults(emitter, permissions, results)
        }
        emitter.setCancellable { launcher.unregister() }
        launcher.launch(missing.toTypedArray())
    }

    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    private fun emitResults(
        emitter: ObservableEmitter<Permission>,
        permissions: Array<out String>,
        results: Map<String, Boolean>
    ) {
        permissions.forEach { name ->
            val granted = results[name] == true || isGranted(name)
            val rationale = !granted && ActivityCompat.shouldShowRequestPermissionRationale(activity, name)
            emitter.onNext(Permission(name, granted, rationale))
        }
        emitter.onComplete()
    }

    private companion object {
        val nextKey = AtomicInteger()
    }
}
