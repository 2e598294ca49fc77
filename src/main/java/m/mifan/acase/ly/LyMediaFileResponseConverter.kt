/*
 * Turns the camera's XML file list into Media objects, newest first. Each File element supplies a
 * path, size, time and attr. Extension, path marker and attr decide the media type, and a non -1
 * type field keeps only matching files. Any exception inside the loop discards the partial list
 * and returns empty.
 */
package m.mifan.acase.ly

import java.text.SimpleDateFormat
import java.util.Locale
import m.mifan.acase.core.HttpProtocol
import m.mifan.acase.core.Media
import org.jsoup.Jsoup

class LyMediaFileResponseConverter(private val host: String) :
    HttpProtocol.Converter<List<Media>?> {
    private val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
    /**
     * -1 keeps every type; any other value keeps only files whose computed type equals it.
     */
    var type = -1
    override fun onConvert(content: String?): List<Media>? {
        if (content.isNullOrEmpty()) return emptyList()
        try {
            val doc = Jsoup.parse(content)
            val list = mutableListOf<Media>()
            doc.select("File").forEach {
                val rawPath = it.selectFirst("fpath").text()
                val ext = rawPath.substringAfterLast(".").lowercase(Locale.getDefault())
                // Video extensions give 2 and all others 1. A video path containing Movie_TL
                // becomes 4; otherwise a video with attr 33 becomes 3, so a .MOV with attr 33
                // yields 3.
                var type = if (ext == "mp4" || ext == "mov" || ext == "ts") 2 else 1
                if (type == 2 && rawPath.contains("Movie_TL", true)) {
                    type = 4
                } else {
                    val attr = it.selectFirst("attr").text()
                    if (attr == "33" && type == 2) {
                        type = 3
                    }
                }
                println("askgduiasfgausf ==$type  ==$rawPath")
                if (this.type != -1 && this.type != type) return@forEach

                // The drive prefix is dropped and backslashes become slashes, so A:\Movie\x.MP4
                // becomes /Movie/x.MP4 before the host is prepended. originPath keeps the prefix,
                // which LyCase reads to pick the delete mode.
                val path =
                    if (rawPath.startsWith("B:")) rawPath.replace("B:", "").replace("\\", "/")
                    else rawPath.replace("A:", "").replace("\\", "/")
                println("===过滤：$it")
                val sizeText = it.selectFirst("size").text()
                val dateText = it.selectFirst("time").text()
                val media = Media().also { m -> list.add(m) }
                media.originPath = rawPath
                media.source = host + path
                media.type = type
                media.path = host + path
                media.fileName = media.path.split("/").last()
                media.size = sizeText.toLongOrNull() ?: 0
                // A parsed time of 0 leaves the Media's default date.
                dateFormat.parse(dateText).time.let { date ->
                    if (date != 0L) {
                        media.date = date
                    }
                }
                media.thumbUrl = "${media.path}?custom=1&cmd=4001"
            }
            return list.sortedByDescending { it.date }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return emptyList()
    }
}
