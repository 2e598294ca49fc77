/*
 * Formats a byte as two uppercase hex digits, so 10 gives 0A.
 */
package cn.renvofen.zs

internal object GpsHexByteFormatterB : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = String.format("%02X", byte)
}
