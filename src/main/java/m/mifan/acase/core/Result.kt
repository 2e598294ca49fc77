/*
 * Outcome of an operation; the defaults mean failure with code -1.
 */
package m.mifan.acase.core

class Result(val success: Boolean = false, val code: Int = -1)
