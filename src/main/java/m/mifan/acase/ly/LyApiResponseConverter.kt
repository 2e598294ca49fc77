/*
 * Turns raw HTTP reply text into LyProtocol.Response objects. Null input gives empty content with
 * status -1, and non-XML text is kept as content with status -1. For XML, the status is taken from
 * the <Status> tag only when it is negative and is 0 otherwise; adjacent tags separated by "> <"
 * are split onto new lines. The companion helpers and the sub extension pull single tag values out
 * of plain text.
 */
package m.mifan.acase.ly

import m.mifan.acase.core.HttpProtocol

class LyApiResponseConverter : HttpProtocol.Converter<LyProtocol.Response> {

    override fun onConvert(content: String?): LyProtocol.Response {
        return parse(content)
    }

    private fun parse(data: String?): LyProtocol.Response {
        if (data == null) return LyProtocol.Response("", -1)
        if (!data.startsWith("<?xml")) return LyProtocol.Response(data, -1)

        var status = 0

        val statusText: String = data.sub("<Status>", "</Status>")
        val statusValue: Int? = statusText.toIntOrNull()
        // Example: "<Status>-3</Status>" gives -3, while "<Status>5</Status>", a missing tag or a
        // non-numeric value gives 0.
        if (statusValue != null && statusValue < 0) status = statusValue

        val xml = data.replace("> <", ">\n<")
        return LyProtocol.Response(xml, status)
    }

    companion object {

        @JvmStatic
        fun getCmd(source: String?): Int {
            if (source.isNullOrEmpty()) return -1
            return source.sub("<Cmd>", "</Cmd>").toIntOrNull() ?: -1
        }

        @JvmStatic
        fun getStatus(source: String?): Int {
            if (source.isNullOrEmpty()) return -1
            return source.sub("<Status>", "</Status>").toIntOrNull() ?: -1
        }

    }

}

fun LyProtocol.Response.toElement(): LyProtocol.Element {
    return LyProtocol.Element(this.content)
}

/**
 * Returns the text between the first start marker and the next end marker, or "" if either is
 * absent. Example: "<Cmd>12</Cmd>" with "<Cmd>" and "</Cmd>" gives "12".
 */
fun String.sub(start: String, end: String): String {
    val startIndex = indexOf(start)
    if (startIndex == -1) return ""
    val endIndex = indexOf(end, startIndex)
    if (endIndex == -1) return ""
    return substring(startIndex + start.length, endIndex)
}
