/*
 * Work mode and flags built by HisiProtocol.getDeviceState from getworkstate.cgi.
 */
package m.mifan.acase.hisi

class DeviceState(val mode: String, val working: Boolean, val emrWorking: Boolean = false)
