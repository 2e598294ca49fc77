/*
 * Wraps raw reply text in an MsProtocol.Response with code 0 without parsing it; null or empty
 * content becomes an empty source.
 */
package m.mifan.acase.mstare

import m.mifan.acase.core.HttpProtocol

class MSNoConverter : HttpProtocol.Converter<MsProtocol.Response> {
    override fun onConvert(content: String?): MsProtocol.Response {
        return if (content == null || content.isEmpty()) {
            MsProtocol.Response(code = 0, source = "")
        } else {
            MsProtocol.Response(code = 0, source = content)
        }
    }
}
