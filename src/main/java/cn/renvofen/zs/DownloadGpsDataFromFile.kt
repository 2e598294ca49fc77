/*
 * Reads GPS data stored at the end of a local video file and reports through onGpsEnable whether
 * any was found. The last 8 bytes are a trailer: a 4-byte tag that must contain "&&&&" or "####",
 * then a 4-byte length that counts back from the end of the file. The block it points to must hold
 * "SKIP" in bytes 4 to 8. Everything after byte 8 goes to fileParserGps, and gpsModels is then
 * checked to decide the result. Every failed check, and any exception, ends in onGpsEnable(false).
 */
package cn.renvofen.zs

import cn.renvofen.caeuicore.ex.byteArrayToLong
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun HISIVideoPlayerFragment.downloadGpsDataFromFileTask(filePath: String) {
    try {
        val file = File(filePath)
        if (!file.exists()) {
            onGpsEnable(false)
            return
        }
        val fileLength = file.length()
        println("===========  local fileLength=$fileLength")

        // 读取文件末尾数据
        val fileContent = readFileRange(file, fileLength - 8, fileLength - 1)
        // A file shorter than 8 bytes makes the copyOfRange calls below throw, and the catch block
        // handles it.
        if (fileContent.isEmpty()) {
            onGpsEnable(false)
            return
        }

        // 解析并验证GPS标签
        val gpsTag = String(fileContent.copyOfRange(0, 4))
        println("===========  getFileContent fileLength=$fileLength fileContent=$fileContent gpsTag=$gpsTag==")
        if (!gpsTag.contains("&&&&") && !gpsTag.contains("####")) {
            onGpsEnable(false)
            return
        }

        // This length covers the GPS block and the 8-byte trailer together.
        val position = fileContent.copyOfRange(4, 8).byteArrayToLong()
        println("===========  getFileContent position=$position")
        // The read stops just before the trailer: fileLength 1000 and position 300 request bytes
        // 700 to 991.
        val gpsData = readFileRange(file, fileLength - position, fileLength - 8 - 1)
        if (gpsData.isEmpty()) {
            onGpsEnable(false)
            return
        }

        // 解析GPS数据头部
        val skip = String(gpsData.copyOfRange(4, 8))
        val gpsContentBfList = gpsData.copyOfRange(8, gpsData.size).toMutableList()
        // This log assumes a 20-byte header followed by 132-byte records, so 284 content bytes
        // give (284 - 20) / 132 = 2.
        println(
            "===========" +
                    " skip=$skip" +
                    "  chIdentification=${String(
                        gpsContentBfList.subList(0, 15).toByteArray()
                    )}" +
                    "  nCount=${
                        gpsContentBfList.subList(
                            16,
                            20
                        ).toByteArray().byteArrayToLong()
                    }" +
                    "  size=${(gpsContentBfList.size - 20) / 132}"
        )
        if (!skip.contains("SKIP", true)) {
            onGpsEnable(false)
            return
        }

        fileParserGps(gpsContentBfList)
        println("hasfdyasgfysagf ${gpsModels.size}")

        // gpsModels is read only after fileParserGps has run, and its emptiness decides the flag.
        if (gpsModels.isNotEmpty()) {
            withContext(Dispatchers.Main) {
                onGpsEnable(true)
            }
        } else {
            onGpsEnable(false)
        }

        // This runs whether or not any models were parsed.
        startGpsInfoParse()
    } catch (e: Exception) {
        e.printStackTrace()
        println("downloadGpsData Exception $e")
        onGpsEnable(false)
    }
}
