package m.mifan.acase.core.fw

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest

/**
 * Returns the lowercase 32-character hex MD5 of the file contents, or "" if any step throws.
 */
fun File.md5(): String {
    var encryValue = ""
    var bds: InputStream? = null
    try {
        val loAlgorithm = MessageDigest.getInstance("MD5")
        bds = FileInputStream(this)
        val bts = ByteArray(1024)
        var len = bds.read(bts)
        while (len > 0) {
            loAlgorithm.update(bts,0,len)
            len = bds.read(bts)
        }

        val loStringBuilder =StringBuilder()
        for (ld in loAlgorithm.digest()){
            // The mask maps signed bytes into 0..255, e.g. -1 becomes "ff"; single digits are
            // padded, so 10 becomes "0a".
            val ls = (0x00ff and ld.toInt()).toString(16)
            if (ls.length < 2) loStringBuilder.append(0)
            loStringBuilder.append(ls)
        }
        encryValue = loStringBuilder.toString()
    } catch (e: Exception) {
    } finally {
        try {
            bds?.close()
        } catch (ex: Exception) {
        }
    }
    return encryValue
}
