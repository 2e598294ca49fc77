/*
 * Base activity whose fullscreen mode is the sensor-landscape orientation. setFullscreen switches
 * the requested orientation between sensor landscape and sensor portrait. The exo_fullscreen
 * button is looked up when content is set and flips that mode. The configuration change that
 * follows reaches onFullscreenChange, which hides the system bars in landscape and restores the
 * saved flags otherwise. While in landscape, Back leaves fullscreen instead of finishing.
 */
package m.mifan.exoplayer

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

open class FullscreenChangeActivity : AppCompatActivity() {

    private var fullscreen = false
    /**
     * Reads the requested orientation, not the fullscreen field, so it matches the last
     * orientation request, whoever made it.
     */
    protected val isFullscreen: Boolean
        get() = requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

    protected fun setFullscreen(value: Boolean) {
        fullscreen = value
        requestedOrientation = if (!value) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    protected var viewFullscreenButton: ImageView? = null

    /**
     * -1 means the flags from before fullscreen are not saved yet. The first onFullscreenChange
     * saves them, and later calls restore them.
     */
    private var originalSystemUIVisibility = -1

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // findViewById returns null when the layout has no exo_fullscreen view, so the button
        // stays null and no click handler is set.
        viewFullscreenButton = findViewById(R.id.exo_fullscreen)
        viewFullscreenButton?.setOnClickListener { setFullscreen(!isFullscreen) }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The decision follows the orientation actually applied, not the one requested.
        val full = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        onFullscreenChange(full)
    }

    open protected fun onFullscreenChange(full: Boolean) {
        if (originalSystemUIVisibility == -1) {
            originalSystemUIVisibility = window.decorView.systemUiVisibility
        }
        window.decorView.systemUiVisibility =
            if (full) {
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            } else {
                originalSystemUIVisibility
            }
    }

    open protected fun onExitFullscreenAction() {
        setFullscreen(false)
    }

    override fun onBackPressed() {
        if (isFullscreen) {
            onExitFullscreenAction()
        } else {
            super.onBackPressed()
        }
    }
}
