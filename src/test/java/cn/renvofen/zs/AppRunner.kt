package cn.renvofen.zs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.renvofen.zs.ui.MainActivity
import java.time.Duration
import m.mifan.acase.CameraRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.camera.StandInCamera

/**
 * Starts the app under Robolectric, its host: the real App and the launcher activity, with the
 * stand-in camera of a family on this machine and the phone's Wi-Fi gateway set to that family's
 * address. It lets the app run, starts the activities the app asks for, and prints what each screen
 * shows (its views' texts). Not part of the test suite; run it with
 *     mvn -q test -Dtest=AppRunner [-Dfamily=ly|ms|hisi] [-Dseconds=3]
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {

    private val family = StandInCamera.Family.valueOf((System.getProperty("family") ?: "ly").uppercase())
    private val seconds = (System.getProperty("seconds") ?: "3").toLong()

    @get:Rule
    val camera = CameraRule(family)

    @Test
    fun run() {
        var controller: ActivityController<out Activity> = Robolectric.buildActivity(MainActivity::class.java).setup()
        repeat(5) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
            Thread.sleep(seconds * 200)
            val activity = controller.get()
            println("== ${activity.javaClass.simpleName}")
            print(activity.window.decorView, "  ")
            val next = shadowOf(activity).nextStartedActivity ?: return
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            controller = Robolectric.buildActivity(cls, next).setup()
        }
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val name = view.javaClass.simpleName
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        when {
            view is TextView && view.text.isNotEmpty() -> println("$indent$name${id?.let { " #$it" } ?: ""}: ${view.text}")
            view is ImageView && view.contentDescription != null -> println("$indent$name${id?.let { " #$it" } ?: ""} [${view.contentDescription}]")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), indent)
    }
}
