package m.mifan.acase.core

/**
 * The camera's Wi-Fi name and password.
 */
data class WifiInfo(val name: String, val password: String)
