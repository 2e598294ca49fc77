/*
 * Forwards every call to a swappable DownloaderDelegate, which starts as EmptyDelegate, so callers
 * keep one object while the delegate changes.
 */
package m.mifan.acase.core.downloader

class Downloader() {
    private var delegate: DownloaderDelegate = EmptyDelegate()

    val count: Int get() = delegate.workCount

    /**
     * The old delegate is released before it is replaced, so listeners added earlier are not
     * carried over to the new one.
     */
    fun setDelegate(delegate: DownloaderDelegate) {
        this.delegate.release()
        this.delegate = delegate
    }

    fun addEvent(event: Event) {
        delegate.addEvent(event)
    }

    fun removeEvent(event: Event) {
        delegate.removeEvent(event)
    }

    fun add(path: String, fileName: String) {
        delegate.addWork(path, fileName)
    }

    fun remove(path: String) {
        delegate.cancelWork(path)
    }

    fun remove() {
        delegate.cancelAll()
    }

    fun release() {
        delegate.release()
    }
}
