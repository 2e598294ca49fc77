package m.mifan.acase.mstare

/**
 * One option of a menu of the camera's menu XML: its id and its title.
 */
data class MsMenuItem(val id: String, val title: String)
