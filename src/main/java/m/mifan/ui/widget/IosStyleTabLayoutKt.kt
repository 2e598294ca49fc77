/*
 * Position codes that tell IosStyleTabLayout which tab corners to round.
 */
@file:JvmName("IosStyleTabLayoutKt")

package m.mifan.ui.widget

internal const val ITEM_LEFT = 1

internal const val ITEM_MID = 2

internal const val ITEM_RIGHT = 3
