/*
 * Parses a two-menu XML list with MsMenuConverter. The first menu's sel comes after a description
 * and must still become currentId, with the items kept in order. An itemMenu with no children must
 * still give its id.
 */
package m.mifan.acase.mstare

import org.junit.Assert.assertEquals
import org.junit.Test

class MsConvertersTest {

    @Test
    fun menuReadsTheSelAfterADescriptionAndAnItemMenuWithoutChildren() {
        val menus = MsMenuConverter().onConvert(
            "<menulist><menu id=\"LoopingVideo\" title=\"Loop\" uiType=\"UIMenu\"><description>Length</description>" +
                "<sel>3MIN</sel><item id=\"3MIN\">3 minutes</item><item id=\"5MIN\">5 minutes</item></menu>" +
                "<menu id=\"SDInfo\" title=\"Storage\" uiType=\"UIStorage\"><itemMenu id=\"SD0\" title=\"Format card\"></itemMenu></menu></menulist>"
        )
        assertEquals("3MIN", menus[0].currentId)
        assertEquals(listOf("3MIN", "5MIN"), menus[0].items.map { it.id })
        assertEquals("SD0", menus[1].itemMenu.id)
    }
}
