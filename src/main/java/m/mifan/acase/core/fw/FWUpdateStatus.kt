/*
 * Integer status codes 0 to 3, one per update outcome.
 */
package m.mifan.acase.core.fw

object FWUpdateStatus {
    const val success = 0
    const val failed = 1
    const val noSdcard = 2
    const val lowBattery = 3
}
