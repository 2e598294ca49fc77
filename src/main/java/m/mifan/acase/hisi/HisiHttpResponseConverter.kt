/*
 * Parses CGI replies written as statements like var key="value"; into a HisiProtocol.Response.
 * Null content, empty content or an HTML page gives a default Response, whose code is CODE_ERROR.
 * Otherwise parse splits on ';' and fills a map through subString, and toResponse decides the
 * code. An SvrFuncResult key means error, with that value as errorMsg; any other non-empty map
 * means success with the map attached.
 */
package m.mifan.acase.hisi

import m.mifan.acase.core.HttpProtocol

class HisiHttpResponseConverter : HttpProtocol.Converter<HisiProtocol.Response> {
    override fun onConvert(content: String?): HisiProtocol.Response {
        return content?.let {
            parse(it)
        } ?: HisiProtocol.Response()
    }

    private fun toResponse(map: Map<String, String>): HisiProtocol.Response {
        return if (map.isEmpty()) {
            HisiProtocol.Response(CODE_ERROR)
        } else if (map.containsKey(RESPONSE_KEY_ERROR)) {
            map[RESPONSE_KEY_ERROR].run {
                HisiProtocol.Response(CODE_ERROR, this)
            }
        } else if (map.containsKey(RESPONSE_KEY_SUCCESS)) {
            HisiProtocol.Response(CODE_SUCCESS, null, map)
        } else {
            if (map.isNotEmpty()) {
                HisiProtocol.Response(CODE_SUCCESS, null, map)
            } else {
                HisiProtocol.Response(CODE_ERROR)
            }
        }
    }

    private fun parse(content: String): HisiProtocol.Response {
        if (content.isNotEmpty()) {
            if (!content.contains("</html>")) {
                val list = content.split(";")
                val map = mutableMapOf<String, String>()
                list.forEach {
                    // The empty piece after the last ';' has neither mark, so it adds an empty key
                    // with an empty value; for a repeated key the last value wins.
                    val key = subString(it, "var ", "=").trim()
                    val value = subString(it, "\"", "\"").trim()
                    map[key] = value
                }
                return toResponse(map)
            }
        }
        return HisiProtocol.Response()
    }

    /**
     * 'var a="1"' gives "a" for ("var ", "=") and "1" for ("\"", "\""). A missing startMark starts at
     * 0, a missing endMark keeps startMark and the rest, and neither found returns source.
     */
    private fun subString(source: String, startMark: String, endMark: String): String {
        val start = source.indexOf(startMark)
        val end = if (start == -1) source.indexOf(endMark) else source.indexOf(endMark, start + startMark.length)
        if (start == -1 && end >= 0) {
            return source.substring(0, end)
        }
        if (start >= 0 && end == -1) {
            return source.substring(start)
        }
        if (start == -1 && end == -1) {
            return source
        }
        return source.substring(start + startMark.length, end)
    }

}
