// Stand-in for NiceVideoPlayer's NiceTextureView: a plain TextureView that players draw on; it
// adds nothing of its own.
package com.xiao.nicevideoplayer

import android.content.Context
import android.view.TextureView

/** Texture view for the video picture. */
class NiceTextureView(context: Context) : TextureView(context)
