/*
 * Carries a battery capacity reading and whether it is charging, which defaults to false.
 */
package m.mifan.acase.core

data class BatteryInfo(
    val capacity: Int,
    val charge: Boolean = false,
)
