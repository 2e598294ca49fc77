/*
 * Holds the model, version, sp and rtspswitch strings read by HisiProtocol.getDeviceAttr.
 */
package m.mifan.acase.hisi

class DeviceAttr(val model: String, val version: String, val sp: String = "", val rtspswitch: String = "")
