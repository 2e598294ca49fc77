/*
 * Device status snapshot; captureWorking is declared in the body, so equals and copy ignore it.
 */
package m.mifan.acase.core

data class WorkState(
        val mode: WorkMode,
        val recording: Boolean,
        val recTime: Int,
        val hasSdcard: Boolean,
        val res: String) {
    var captureWorking = false
}
