/*
 * Extends LyProtocol so that commands 3041 and 8219 send their value as a string with spaces
 * turned into asterisks, and adds a blocking read of command 8315.
 */
package m.mifan.acase.ly.innovv

import m.mifan.acase.ly.LyProtocol

class INOVLyProtocol(ip: String) : LyProtocol(ip) {

    override suspend fun setParameterValue(cmd: Any, value: Any): Response {
        if (cmd.toString() == "3041" || cmd.toString() == "8219") {
            return super.setParameterValueStr(cmd, value.toString().replace(" ", "*"))
        }
        return super.setParameterValue(cmd, value)
    }

    fun getSdcardSpaceSync(): Long {
        var result: Long = 0
        val res = sendCommandWith(8315)
        if (res.success) {
            // A failed request and a missing or non-numeric Value attribute both yield 0.
            result = res.attr("Value").toLongOrNull() ?: 0
        }

        return result
    }
}
