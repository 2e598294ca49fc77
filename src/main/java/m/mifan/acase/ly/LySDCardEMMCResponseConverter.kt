/*
 * Parses a tag-based reply with Jsoup into an SDCardEMMCWrapper that carries the Cmd and Status
 * texts and one SDCardEMMCBean for each Option element.
 */
package m.mifan.acase.ly

import m.mifan.acase.core.HttpProtocol
import org.jsoup.Jsoup

class LySDCardEMMCResponseConverter : HttpProtocol.Converter<SDCardEMMCWrapper> {
    override fun onConvert(content: String?): SDCardEMMCWrapper {
        // Null or empty input returns a default wrapper whose status stays "-1".
        if (content.isNullOrEmpty()) return SDCardEMMCWrapper()
        return SDCardEMMCWrapper().apply {
            // A missing tag throws at a `!!`, and the catch keeps whatever cmd and status were
            // already set; the list stays empty because it is assigned only after the loop.
            try {
                val list = mutableListOf<SDCardEMMCBean>()
                Jsoup.parse(content).apply {
                    cmd = selectFirst("Cmd")!!.text()
                    status = selectFirst("Status")!!.text()
                    for (element in select("Option")) {
                        SDCardEMMCBean().apply {
                            // Numbers that fail to parse fall back to 0.
                            index = element.selectFirst("Index")!!.text().toIntOrNull() ?: 0
                            name = element.selectFirst("Name")!!.text()
                            freeSize = element.selectFirst("FreeSize")!!.text().toLongOrNull() ?: 0
                            totalSize = element.selectFirst("TotalSize")!!.text().toLongOrNull() ?: 0
                        }.also {
                            list.add(it)
                        }
                    }
                }
                this.list = list
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
