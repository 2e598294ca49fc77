/*
 * Callback reporting bytes written against total length, with done marking completion.
 */
package m.mifan.acase.core

interface ProgressRequestListener {
    fun onRequestProgress(bytesWritten: Long, contentLength: Long, done: Boolean)
}
