/*
 * One list choice: display name, stored value and optional extra content.
 */
package m.mifan.acase.core.preferences

data class Entry(val name:String, val value:String,val content:String = "")
