/*
 * Tag values that SimpleToolbar2 reads to decide where each child is laid out.
 */
@file:JvmName("SimpleToolbar2Kt")

package m.mifan.ui.widget

const val VIEW_TYPE_RETURN = "return"

const val VIEW_TYPE_TITLE = "title"

const val VIEW_TYPE_ACTION = "action"
