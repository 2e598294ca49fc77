/*
 * Carries one socket event, and each field defaults to an empty string.
 */
package m.mifan.acase.hisi

data class socketEvent(
    val eventid: String = "",
    val arg1: String = "",
    val arg2: String = "",
    val result: String = "",
    val payload: String  = ""
)
