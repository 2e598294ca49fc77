/*
 * Pairs a keyed callback with its timeout flag and pending expiry task.
 */
package m.mifan.acase.core

/**
 * 带key的callback， 在一定时间后会被超时。
 */
class TimeOutCallback<T>(val key:String,val block: (T) -> Unit){
    var isTimeOut = false
    lateinit var timeOutRunnable: Runnable
}
