/*
 * Posts blocks to the main thread through a lazily made Handler; release cancels blocks that have
 * not yet run.
 */
package m.mifan.acase.core

import android.os.Handler
import android.os.Looper

class UISchedule{


    private var handler: Handler? = null

    fun postToUIThread(block: () -> Unit) {
        if (handler == null) handler = Handler(Looper.getMainLooper())
        handler!!.post {
            block()
        }
    }

    fun release(){
        handler?.removeCallbacksAndMessages(null)
    }


}
