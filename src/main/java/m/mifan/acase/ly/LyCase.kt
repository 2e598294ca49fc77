package m.mifan.acase.ly

/**
 * Fixed device host on the private network, given without scheme or port.
 */
const val API_HOST_LY = "192.168.1.254"
