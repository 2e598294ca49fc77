/*
 * Holds a mode key, its text and a device string; toString leaves out device.
 */
package m.mifan.acase.core

class WorkMode(val key: Int = -1, val value: String = "",val device:String="") {

    override fun toString(): String {
        return "WorkMode(key=$key,value=$value)"
    }
}
