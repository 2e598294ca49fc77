/*
 * Extension that computes a file's MD5 digest as lowercase hex, reading the file in 1 KB chunks.
 */
package m.mifan.acase.core.fw

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest

fun File.md5(): String {
    var md5 = ""
    var input: InputStream? = null
    try {
        val digest = MessageDigest.getInstance("MD5")
        input = FileInputStream(this)
        val buffer = ByteArray(1024)
        var len = input.read(buffer)
        while (len > 0) {
            digest.update(buffer,0,len)
            len = input.read(buffer)
        }

        val hex =StringBuilder()
        for (byte in digest.digest()){
            // Masks to 0..255 and pads single digits, e.g. byte 0x0A becomes 0a, giving 32
            // characters.
            val hexByte = (0x00ff and byte.toInt()).toString(16)
            if (hexByte.length < 2) hex.append(0)
            hex.append(hexByte)
        }
        md5 = hex.toString()
    } catch (e: Exception) {
    } finally {
        try {
            input?.close()
        } catch (ex: Exception) {
        }
    }
    // Any exception, such as a missing file, yields an empty string.
    return md5
}
