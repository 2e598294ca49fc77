/*
 * Hosts a CameraAlbumFragment inside the CameraActivity base, and keeps a process-wide
 * selectCardType that starts at 0.
 */
package cn.renvofen.zs.ui.camera.album

import android.os.Bundle
import cn.renvofen.zs.R
import cn.renvofen.zs.ui.camera.CameraActivity

class CameraAlbumActivity : CameraActivity() {

    private var albumFragment: CameraAlbumFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_album2)
        albumFragment = CameraAlbumFragment()
        // replace swaps out any fragment already in the container.
        supportFragmentManager.beginTransaction().replace(R.id.viewFragmentContainer, albumFragment!!).commit()

    }

    companion object {

        var selectCardType: Int = 0
    }
}
