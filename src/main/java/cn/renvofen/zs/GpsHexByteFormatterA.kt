/*
 * Formats a byte as two uppercase hex digits, so -1 gives FF.
 */
package cn.renvofen.zs

internal object GpsHexByteFormatterA : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = String.format("%02X", byte)
}
