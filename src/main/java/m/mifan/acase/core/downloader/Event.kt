package m.mifan.acase.core.downloader

/**
 * What a DownloaderDelegate reports about its tasks, on the thread that created it.
 */
interface Event {
    fun onDownloadBegin(path: String, index: Int)

    /**
     * @param workCount the tasks left after this one
     */
    fun onDownloadComplete(path: String, localPath: String, index: Int, isCancel: Boolean, error: Exception?, workCount: Int)

    fun onDownloading(path: String, index: Int, receiveSize: Long, size: Long, progress: Int)
}
