/*
 * Parses reply text with Jsoup and hands the Document to the supplied convert function; if parsing
 * throws, convert receives null.
 */
package m.mifan.acase.ly

import m.mifan.acase.core.HttpProtocol

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

open class LyApiResponseElements<T>(private val convert: (Document?) -> T) : HttpProtocol.Converter<T> {

    override fun onConvert(content: String?): T {
        val dom = try {
            Jsoup.parse(content)
        } catch (e: Exception) {
            null
        }
        return convert(dom)
    }

}
