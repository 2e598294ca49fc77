/*
 * Deletes several media files in one pass and maps each path to its outcome. Paths containing DCIM
 * are deleted locally and always map to true. Other paths go to the camera through the delete call
 * selected by deleteType.
 */
package m.mifan.acase.ly

import android.util.Log
import java.io.File

suspend fun LyCase.deleteMediaFilesBlock(paths: List<String>): Map<String, Boolean> =
    paths.associateWith {
        if (it.contains("DCIM", true)) {
            // Local files count as deleted regardless of the File.delete() result
            File(it).delete()
            true
        } else {
            if (deleteType == 1) {
                protocol.deleteMediaFile(it)
            } else {
                protocol.deleteMediaFile2(it)
            }
        }
    }.also {
        Log.d("123->", "删除文件结果：$it")
    }
