/*
 * Tracks a queue of download paths and relays their progress to listeners, leaving the actual
 * transfer to subclasses through the three internal hooks. addWork records a path once and passes
 * it to the subclass. The subclass reports back through workBegin, processing and workComplete,
 * which post the listener calls to a handler. The position passed to listeners is the path's index
 * in the insertion-ordered set.
 */
package m.mifan.acase.core.downloader

import android.os.Handler
import kotlin.math.roundToInt

abstract class DownloaderDelegate {
    private val eventList = mutableListOf<Event>()
    /**
     * Handler() binds to the looper of the thread that constructs the delegate, and every listener
     * call runs there.
     */
    private val handler = Handler()
    private val workList = LinkedHashSet<String>()//正在下载的任务

    val workCount: Int get() = workList.size

    /**
     * 当前下载的任务位置
     */
    var currentWorkPosition: Int = -1
        private set

    /**
     * 上一次的任务进度
     */
    private var lastProgress = -1

    /**
     * 当前任务进度
     */
    private var curProgress = 0

    /**
     * 添加下载事件监听
     */
    fun addEvent(event: Event) {
        eventList.add(event)
    }

    /**
     * 移除下载事件监听
     */
    fun removeEvent(event: Event) {
        eventList.remove(event)
    }

    open fun release() {
        workList.clear()
        eventList.clear()
    }

    /**
     * 添加下载任务
     */
    fun addWork(path: String, fileName: String) {
        // A path already queued is ignored, so internalAddWork never receives it twice while it is
        // pending.
        if (workList.contains(path)) {
            return
        }
        workList.add(path)
        internalAddWork(path, fileName)

    }

    /**
     * 移除下载任务
     */
    fun cancelWork(path: String) {
        workList.remove(path)
        internalCancelWork(path)
        // Cancellation is reported as a completion with an empty local path and isCancel set to
        // true.
        workComplete(path, "", true)

    }

    /**
     * 移除所有下载任务
     */
    fun cancelAll() {
        // The loop does not change workList, because workComplete removes each path later inside
        // its posted block.
        workList.forEach {
            workComplete(it, "", true)
        }
        internalCancelAll()
    }

    /**
     * 任务下载开始
     */
    fun workBegin(path: String) {
        lastProgress = -1
        handler.post {
            // The index is looked up when the post runs, so it is -1 if the path left the queue
            // first.
            currentWorkPosition = workList.indexOf(path)
            eventList.forEach {
                it.onDownloadBegin(path, currentWorkPosition)
            }
        }

    }

    /**
     * 任务完成
     */
    fun workComplete(path: String, localPath: String, isCancel: Boolean = false, error: Exception? = null) {
        handler.post {
            workList.remove(path)
            eventList.forEach {
                // currentWorkPosition is read when the post runs, and the remaining count is taken
                // after this path is removed.
                it.onDownloadComplete(path, localPath, currentWorkPosition, isCancel, error, workList.size)
            }
        }

    }

    /**
     * 任务正在进行中，ps放主线程（UI线程）
     */
    fun processing(path: String, receiveSize: Long, size: Long) {
        // Example: 512 of 2048 bytes gives 25.0, rounded to 25; listeners hear only when the whole
        // percent changes.
        val progress = (receiveSize * 100.0f / size).roundToInt()
        curProgress = progress
        if (progress != lastProgress) {
            lastProgress = progress
            // Captured now so the posted call carries the position at this moment, not a later
            // one.
            val workPosition = currentWorkPosition
            handler.post {
                eventList.forEach {
                    it.onDownloading(path, workPosition, receiveSize, size, progress)
                }
            }
        }
    }

    abstract fun internalAddWork(path: String, fileName: String)

    abstract fun internalCancelWork(path: String)

    abstract fun internalCancelAll()
}
