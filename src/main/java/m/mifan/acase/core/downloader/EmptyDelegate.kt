package m.mifan.acase.core.downloader

/**
 * The delegate a Downloader has before one is set: it downloads nothing.
 */
class EmptyDelegate : DownloaderDelegate() {
    override fun internalAddWork(path: String, fileName: String) {}

    override fun internalCancelWork(path: String) {}

    override fun internalCancelAll() {}
}
