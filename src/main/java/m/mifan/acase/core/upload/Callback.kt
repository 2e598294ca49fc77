/*
 * Reports upload progress as bytes written out of total length.
 */
package m.mifan.acase.core.upload

interface Callback {
    fun onWriteProgress(writeSize: Long, length: Long)
}
