/*
 * Turns the camera's semicolon-separated list of relative media paths into Media objects.
 * onConvert splits the text and keeps entries whose extension is jpg, ts, mp4 or mov. For each
 * kept entry it prefixes host to form the URL, picks a thumbnail URL, and takes the capture time
 * from the file name through filenameToTimestamp. Any exception during conversion, such as a name
 * that does not parse as a time, returns an empty list, so one bad entry drops the whole batch.
 */
package m.mifan.acase.hisi

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import m.mifan.acase.core.HttpProtocol
import m.mifan.acase.core.Media

import org.jsoup.nodes.Element

/**
 * 服务端返回的数据示例：
 * "DCIM/MOVIE/2024_06_07_171542_L.mp4;DCIM/MOVIE/2024_06_07_171542_S.mp4;DCIM/MOVIE/2024_06_07_171302_I.jpg;"
 *
 */
class HiSiMediaFileResponseConverter(
    private val host: String,
    private val useSourceThumbnail: Boolean = false
) : HttpProtocol.Converter<List<Media>> {
    private val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
    override fun onConvert(content: String?): List<Media> {
        println("vjadghsatfdadf $content")
        return if (content.isNullOrEmpty()) {
            emptyList()
        } else {
            try {
                // The trailing ';' yields an empty last piece; its extension is empty, so it
                // becomes type 0 and is skipped.
                val files = content.split(";")
                val list = mutableListOf<Media>()
                files.forEach {
                    val extension = it.split(".").last().lowercase()

                    val type = when (extension) {
                        "jpg" -> 1
                        "ts", "mp4", "mov" -> 2
                        else -> 0
                    }
                    if (type != 0) {
                        val fileName = it.split("/").last()
                        val path = "/$it"
                        Media().apply {
                            list += this
                            this.type = type
                            this.path = host + path
                            this.source = this.path
                            this.originPath = it
                            if (type == 1) {
                                this.thumbUrl = host + path
                            } else {
                                // Videos point to a sibling .THM file, e.g.
                                // host/DCIM/MOVIE/x_L.mp4 becomes host/DCIM/MOVIE/x_L.THM.
                                this.thumbUrl = replaceExtension(this.path, ".THM")
                            }
                            this.date = filenameToTimestamp(fileName)
                            this.fileName = it.split("/").last()
                            println("sdfghjkjhgisdgfhsdufg111111 $it")
                        }
                    }
                }
                list
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList()
            }
        }
    }

    @Throws(ParseException::class)
    fun filenameToTimestamp(filename: String): Long {
        // For 2024_06_07_171542_L.mp4 this keeps 2024_06_07_171542, which is parsed as local time
        // in the default zone.
        val timePart = filename.substringBeforeLast("_") // 提取时间部分
        val dateFormat = SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.getDefault())
        val date = dateFormat.parse(timePart)
            ?: throw IllegalArgumentException("Invalid time format")
        return date.time
    }

    fun replaceExtension(filePath: String, newExtension: String): String {
        // Uses the last dot, so only the final extension is replaced.
        val dotIndex = filePath.lastIndexOf(".")
        if (dotIndex != -1) {
            val basePath = filePath.substring(0, dotIndex)
            return basePath + newExtension
        }
        // 如果文件路径没有后缀名，则直接返回原路径
        return filePath
    }

    private fun Element.safeSelectFirstText(cssQuery: String): String {
        return this.selectFirst(cssQuery)?.text() ?: ""
    }
}
