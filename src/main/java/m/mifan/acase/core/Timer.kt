/*
 * Calls task with a counter once per interval on a Handler, rescheduling itself from run until
 * stop cancels it.
 */
package m.mifan.acase.core

import android.os.Handler

/**
 * 计时器
 */
class Timer(
    private val task: (time: Int) -> Unit,
    private val interval: Long
):Runnable {
    private val handler = Handler()
    private var time = 0
    private var maxTime = -1
    private var count = false  //计时状态

    override fun run() {
        // The count rises before the reset check, so start(0, 3) makes task see 1, 2, 0, 1 and so
        // on.
        if (count) time++
        if (maxTime != -1 && time >= maxTime) {//复位
            time = 0
        }
        task(time)
        // Clearing first keeps only one pending tick, so calling start again does not double the
        // rate.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(this, interval)
    }

    /**
     * 开始计时
     * @param time 起始时间，小于0时不计时
     * @param max 达到该值时复位，-1 不复位
     */
    fun start(time:Int = -1,max:Int = -1){
        maxTime = max
        count = time >= 0
        if(time >= 0)this.time = time
        handler.post(this)
    }

    /**
     *  停止计时
     */
    fun stop(){
        time  = 0
        task(time)
        count = false
        handler.removeCallbacksAndMessages(null)
    }
}
