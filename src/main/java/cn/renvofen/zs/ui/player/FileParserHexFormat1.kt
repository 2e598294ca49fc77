/*
 * Formats one byte as two uppercase hexadecimal digits, e.g. 10 as "0A".
 */
package cn.renvofen.zs.ui.player

internal val FileParserHexFormat1 = { byte: Byte -> String.format("%02X", byte) }
