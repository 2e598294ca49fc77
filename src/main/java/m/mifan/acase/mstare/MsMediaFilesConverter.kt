/*
 * Turns an XML listing of file elements into Media objects whose paths are prefixed with the host.
 * onConvert parses the content with Jsoup and hands each file element to convertToMedia.
 * convertToMedia keeps only files whose extension parseType recognises and fills the date and size
 * from child tags. A listing that contains a Photo tag is discarded as a whole if any video entry
 * appears in it.
 */
package m.mifan.acase.mstare

import java.io.File
import java.text.SimpleDateFormat

import m.mifan.acase.core.HttpProtocol
import m.mifan.acase.core.Media

import org.jsoup.Jsoup
import org.jsoup.nodes.Element

class MsMediaFilesConverter(private val host: String) : HttpProtocol.Converter<List<Media>> {

    /**
     * A name with a leading '/' is kept as it is. Otherwise the first path segment is dropped, so
     * "DCIM/a.ts" gives "/thumb/a.ts".
     */
    private fun getThumbUrl(name: String): String {
        val path = if (name.startsWith("/")) {
            val i = name.indexOf("/")
            if (i != -1) name.substring(i) else name
        } else {
            "/" + name.substringAfter("/")
        }
        return "/thumb$path"
    }

    override fun onConvert(content: String?): List<Media> {
        if (content == null) {
            return emptyList()
        }
        val document = Jsoup.parse(content)
        val isPhoto = content.indexOf("<Photo>") != -1

        return mutableListOf<Media>().apply {

            document.select("file").forEach { item: Element ->
                convertToMedia(item)?.let {
                    // a photo listing must not contain videos
                    if (isPhoto && it.type == 2) {
                        // Because forEach and apply are inline, this return leaves onConvert
                        // itself, and the partly built list is dropped.
                        return emptyList()
                    }
                    add(it)
                }
            }
        }
    }

    fun getFileName(path: String): String {
        // Splits on the platform path separator; a path without one is returned whole.
        val i = path.lastIndexOf(File.separatorChar)
        if (i == -1) {
            return path
        }
        return path.substring(i + 1)
    }

    private fun convertToMedia(element: Element): Media? {
        val name = element.getElementsByTag("name").text()
        val type = parseType(name)
        if (type == -1) {
            return null
        }
        val media = Media()
        media.path = host + name
        media.source = host + name
        media.fileName = getFileName(host + name)
        media.type = type
        // Videos get a separate thumbnail URL under /thumb on the host, while pictures use their
        // own source as the thumbnail.
        media.thumbUrl = if (media.type == 2)
            host + getThumbUrl(name) else media.source
        element.children().forEach {
            when (it.tagName()) {
                "time" -> {
                    // toTimestamp yields 0 when the text cannot be parsed.
                    media.date = toTimestamp(it.text())
                }

                "size" -> {
                    media.size = it.text().toLongOrNull() ?: 0
                }

                "format" -> {
                    it.attr("time").toFloatOrNull()
                    media.duration = 0
                }
            }
        }
        return media
    }

    // 2 = video, 1 = picture, -1 = unsupported
    private fun parseType(path: String): Int {
        // The extension is taken after the last dot and compared case-insensitively, so "A.MP4"
        // gives 2. A name without a dot is tested as a whole.
        return when (path.substringAfterLast(".").lowercase()) {
            "ts", "mp4", "mov" -> 2
            "jpg", "png" -> 1
            else -> -1
        }
    }

    private fun toTimestamp(date: String): Long {
        var time = 0L
        try {
            // Expects local time in the form yyyy-MM-dd HH:mm:ss; any parse failure leaves the
            // result at 0.
            time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date.trim()).time
        } catch (e: Exception) {
        }
        return time
    }

}
