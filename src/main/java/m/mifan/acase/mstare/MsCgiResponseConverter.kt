/*
 * Parses a line-based CGI reply into an MsProtocol.Response: a numeric code from the first or
 * second line, then key=value attributes from the third line on.
 */
package m.mifan.acase.mstare

import m.mifan.acase.core.HttpProtocol

class MsCgiResponseConverter : HttpProtocol.Converter<MsProtocol.Response> {

    override fun onConvert(content: String?): MsProtocol.Response {
        // Empty bodies and HTML pages are treated as failures with code -2.
        if (content == null || content.isEmpty() || content.contains("</html>")) {
            return MsProtocol.Response(code = -2)
        }

        val lines = content.split("\n")
        // For example, "0\nOK" gives 0, "OK\n3" gives 3, and a reply with neither line numeric
        // gives -1.
        val code = lines.first().toIntOrNull() ?: (lines.getOrNull(1)?.toIntOrNull() ?: -1)

        println("====lines.size ${lines.size}")
        if (lines.size < 3) {
            return MsProtocol.Response(code = code)
        }

        val attributes = mutableMapOf<String, String>()
        for (i in 2 until lines.size) {
            if (lines[i].contains("=")) {
                val entry = lines[i].split("=")
                // Lines with more than one '=' are skipped, and the first occurrence of a key
                // wins.
                if (entry.size == 2 && !attributes.containsKey(entry.first().trim())) {
                    attributes[entry.first().trim()] = entry.last().trim()
                }
            }
        }
        return MsProtocol.Response(code, attributes, content)
    }

}
