/*
 * Hosts a LocalCameraAlbumFragment as the content of the album layout.
 */
package cn.renvofen.zs.ui.camera.album

import android.os.Bundle

import cn.renvofen.zs.R
import cn.renvofen.zs.ui.BaseActivity

/**
 * 本地相册展示页
 */
class LocalCameraAlbumActivity : BaseActivity() {
    private var albumFragment: LocalCameraAlbumFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_album)
        albumFragment = LocalCameraAlbumFragment()
        // Using replace swaps out whatever the container holds, so a recreated activity does not
        // stack a second album fragment.
        supportFragmentManager.beginTransaction().replace(R.id.viewLocalFragmentContainer, albumFragment!!).commit()
    }
}
