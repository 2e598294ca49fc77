/*
 * Builds an MsMenu for each menu element in an XML document parsed with Jsoup. Children are read
 * by position: an optional leading description, then an optional sel holding the current id. Every
 * remaining child becomes an MsMenuItem built from its id attribute and its text. Nested itemMenu
 * elements are read separately, and when there are several, the last one overwrites the earlier
 * ones.
 */
package m.mifan.acase.mstare

import m.mifan.acase.core.HttpProtocol

import org.jsoup.Jsoup

class MsMenuConverter : HttpProtocol.Converter<List<MsMenu>> {
    override fun onConvert(content: String?): List<MsMenu> {
        if (content == null) {
            return emptyList()
        }

        val document = Jsoup.parse(content)

        return mutableListOf<MsMenu>().apply {
            for (element in document.select("menu")) {
                val menu = MsMenu()
                add(menu)
                menu.id = element.attr("id")
                menu.title = element.attr("title")
                menu.uiType = element.attr("uiType")

                val children = element.children()
                // A menu without children keeps its empty item array and default ItemMenu.
                if (children.size > 0) {
                    var offset = 0
                    // desc
                    if (children[0].tagName() == "description") {
                        offset = 1
                        menu.description = children[0].text()
                    }

                    element.select("itemMenu").forEach {
                        val itemMenu = ItemMenu()
                        val itemDesc = it.children().firstOrNull()
                        // An itemMenu's description is taken only from its first child.
                        if (itemDesc?.tagName() == "description") {
                            itemMenu.description = itemDesc.text()
                        }
                        itemMenu.id = it.attr("id")
                        itemMenu.title = it.attr("title")
                        menu.itemMenu = itemMenu
                    }

                    // sel
                    if (children.size > offset && children[offset].tagName() == "sel") {
                        menu.currentId = children[offset].text()
                        offset++
                    }

                    // items
                    menu.items = Array(children.size - offset) {
                        val item = children[offset + it]
                        val id = item.attr("id")
                        val name = item.text()
                        MsMenuItem(id, name)
                    }
                }

            }

        }
    }
}
