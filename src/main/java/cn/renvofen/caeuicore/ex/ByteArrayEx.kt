package cn.renvofen.caeuicore.ex

/**
 * Reads the bytes as one unsigned big-endian number, e.g. 00 00 01 02 gives 258.
 */
fun ByteArray.byteArrayToLong(): Long = fold(0L) { value, byte -> (value shl 8) or (byte.toLong() and 0xFF) }
