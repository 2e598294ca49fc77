/*
 * Fetches a GPS block stored at the end of a remote video file and turns GPS in the player on or
 * off. The last 8 bytes hold a 4-byte marker and a 4-byte offset counted back from the file end.
 * The block before them is parsed only when its tag says SKIP. Every failed check or caught
 * exception calls onGpsEnable(false).
 */
package cn.renvofen.zs.ui.player

import cn.renvofen.caeuicore.ex.byteArrayToLong
import cn.renvofen.zs.ex.AppServiceHttp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 下载并解析 GPS 数据。
 * @param path 远程视频文件路径
 */
internal suspend fun VideoPlayerParentFragment.downloadGpsData(path: String) {
    val fileLength = AppServiceHttp.getInstance().getFileLength(path)
    System.out.println("===========  getFileLength fileLength=$fileLength")

    // 文件末尾 8 字节：4 字节 GPS 标记 + 4 字节 GPS 数据偏移
    val fileContent = AppServiceHttp.getInstance().getFileContent(path, fileLength - 8, fileLength - 1)
    if (fileContent == null || fileContent.isEmpty()) {
        onGpsEnable(false)
        return
    }
    try {
        System.out.println("===========  getFileContent fileLength=$fileLength fileContent=$fileContent   gpsTag=${String(fileContent.toList().subList(0, 4).toByteArray(), Charsets.UTF_8)}==")
        // The first 4 trailer bytes are decoded as UTF-8, and the file counts as carrying GPS only
        // if they contain "&&&&" or "####".
        val containsGPSFlag = String(fileContent.toList().subList(0, 4).toByteArray(), Charsets.UTF_8)
            .let { it.contains("&&&&") || it.contains("####") }
        if (!containsGPSFlag) {
            onGpsEnable(false)
            return
        }
        val position = fileContent.toList().subList(4, 8).toByteArray().byteArrayToLong()
        System.out.println("===========  getFileContent position=$position")
        // The offset is a distance back from the end: with fileLength 10000 and position 1000, the
        // request spans 9000 up to 9991, stopping just before the 8-byte trailer.
        val gpsData = AppServiceHttp.getInstance().getFileContent(path, fileLength - position, fileLength - 8 - 1)
        System.out.println("===========  getFileContent allContent=$gpsData")
        if (gpsData != null && gpsData.isNotEmpty()) {
            // Bytes 4–7 of the block hold the tag, and everything from byte 8 on is content. The
            // content header has a 15-byte identification at 0–14 and the count at 16–19.
            val tag = String(gpsData.toList().subList(4, 8).toByteArray(), Charsets.UTF_8)
            val content = gpsData.toList().subList(8, gpsData.size)
            val identificationBytes = content.subList(0, 15)
            val identification = String(identificationBytes.toByteArray(), Charsets.UTF_8)
            val nCount = content.subList(16, 20).toByteArray().byteArrayToLong()
            // 每条 GPS 记录 132 字节
            val recordCount = (content.size - 20) / 132
            // recordCount counts whole 132-byte records after the 20-byte header, not nCount. For
            // example, 284 content bytes give 2. It is only logged.
            System.out.println("===========  getFileContent skip=${tag}===  chIdentification=$identification====  nCount=$nCount  size=${recordCount}")
            if (tag.contains("SKIP") || tag.contains("skip")) {
                fileParserGps(content)
                System.out.println("hasfdyasgfysagf ${gpsModels.size}")
                // Both branches run startGpsInfoParse, but only a non-empty gpsModels after
                // fileParserGps shows the map, on the main thread.
                if (gpsModels.isNotEmpty()) {
                    withContext(Dispatchers.Main) {
                        showMapView(true)
                    }
                    startGpsInfoParse()
                } else {
                    onGpsEnable(false)
                    startGpsInfoParse()
                }
            } else {
                onGpsEnable(false)
            }
        } else {
            onGpsEnable(false)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        System.out.println("downloadGpsData Exception $e")
        onGpsEnable(false)
    }
}
