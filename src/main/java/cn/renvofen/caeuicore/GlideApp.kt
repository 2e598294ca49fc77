package cn.renvofen.caeuicore

import android.content.Context
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * The entry point of Glide's generated API in its plain form: the app has no AppGlideModule, so
 * each call hands on to Glide.
 */
object GlideApp {
    fun with(view: View): RequestManager = Glide.with(view)

    fun with(activity: FragmentActivity): RequestManager = Glide.with(activity)

    fun get(context: Context): Glide = Glide.get(context)
}
