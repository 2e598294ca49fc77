/*
 * Holds one shortcut entry: its command, title, a list of values and a changeable current value.
 */
package m.mifan.acase.ly.innovv

class ShortcutMenuItem(val cmd: String, val title: String, val values: Array<String>, var value: String)
