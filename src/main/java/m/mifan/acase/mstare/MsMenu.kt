/*
 * Mutable model of one menu filled in by MsMenuConverter: its attributes, the selected id, its
 * items and a single ItemMenu.
 */
package m.mifan.acase.mstare

class MsMenu {
    var id = ""
    var title = ""
    var currentId = ""
    var description = ""
    var uiType = ""
    var items: Array<MsMenuItem> = arrayOf()
    var itemMenu = ItemMenu()

    override fun toString(): String {
        return "MsMenu(id='$id', title='$title', currentId='$currentId', description='$description', uiType='$uiType', items=${items.contentToString()}, itemMenu=$itemMenu)"
    }


}
