/*
 * Keeps callbacks by key until they are claimed or expire. add schedules an expiry on a Handler,
 * get claims the oldest live callback for a key and cancels its expiry, and release drops all
 * callbacks and timers.
 */
package m.mifan.acase.core

import android.os.Handler

class TimeOutCallbackList<T>(timeOut: Int) {
    /**
     * The constructor value is in seconds: 5 gives 5000 ms.
     */
    private val _timeOut = timeOut * 1000L
    private val handler = Handler()
    private val list = mutableListOf<TimeOutCallback<T>>()

    fun add(key:String,block: (T) -> Unit) {
        val callback = TimeOutCallback(key,block)
        callback.timeOutRunnable = Runnable {
            callback.isTimeOut = true
            list.remove(callback)
        }
        handler.postDelayed(callback.timeOutRunnable, _timeOut)
        list.add(callback)
    }

    fun get(key:String): ((T) -> Unit)? {
        val callback = list.firstOrNull { it.key == key && it.isTimeOut == false } ?: return null
        list.remove(callback)
        handler.removeCallbacks(callback.timeOutRunnable)
        return callback.block
    }

    fun release() {
        list.clear()
        handler.removeCallbacksAndMessages(null)
    }
}
