/*
 * Returns the file's MD5 string; updateFirmware rejects an empty result.
 */
package m.mifan.acase.ly

import java.io.File
import m.mifan.acase.core.fw.md5

fun updateFirmwareMd5(file: File): String = file.md5()
