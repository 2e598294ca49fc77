/*
 * Wraps response text in a Response with code 0; null or empty content gives empty text with code
 * -1.
 */
package m.mifan.acase.ly

import m.mifan.acase.core.HttpProtocol

class LyNoConverter : HttpProtocol.Converter<LyProtocol.Response> {
    override fun onConvert(content: String?): LyProtocol.Response =
        if (content.isNullOrEmpty()) LyProtocol.Response("", -1)
        else LyProtocol.Response(content, 0)
}
