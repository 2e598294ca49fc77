package cn.renvofen.zs

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's screens as a user drives them, under Robolectric. */
object Screens {

    /** Grants every permission the manifest asks for, as a user who allows them all. */
    fun grantAllPermissions() {
        val app = RuntimeEnvironment.getApplication()
        val permissions = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*permissions!!)
    }

    fun <A : Activity> launch(cls: Class<A>, intent: Intent? = null): A =
        (if (intent == null) Robolectric.buildActivity(cls) else Robolectric.buildActivity(cls, intent)).setup().get()

    /** The activity the screen started next, started by the host as the system would. */
    fun <A : Activity> next(from: Activity, cls: Class<A>): A {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        return launch(cls, intent)
    }

    /** Lets the main looper and its clock run for a while (real time passes too, for the network). */
    fun idle(millis: Long = 500) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((millis / 10).toInt()) {
            looper.idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    fun click(view: View, millis: Long = 500) {
        view.performClick()
        idle(millis)
    }

    /**
     * Recreates the activity as the system does at a rotation (without configChanges) or a restore
     * of the process: the new instance.
     */
    fun <A : Activity> recreate(activity: A): A {
        activity.recreate()
        idle()
        @Suppress("UNCHECKED_CAST")
        return ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
            .single { it.javaClass == activity.javaClass } as A
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /** The exceptions that reached the app's crash handler (Bugly's, which ends the VM) while [block] ran. */
    fun crashes(block: () -> Unit): List<Throwable> {
        val crashes = mutableListOf<Throwable>()
        val app = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try { block() } finally { Thread.setDefaultUncaughtExceptionHandler(app) }
        return crashes
    }
}
