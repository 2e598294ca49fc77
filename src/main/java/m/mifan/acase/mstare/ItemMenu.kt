/*
 * Mutable id, title and description, each defaulting to an empty string.
 */
package m.mifan.acase.mstare

data class ItemMenu(var id: String = "", var title: String = "", var description: String = "")
