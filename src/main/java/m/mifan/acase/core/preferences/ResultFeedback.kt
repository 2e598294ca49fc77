/*
 * Callbacks that report an operation's success, its failure and its completion.
 */
package m.mifan.acase.core.preferences

interface ResultFeedback {
    fun success()

    fun failed()

    fun finish()
}
