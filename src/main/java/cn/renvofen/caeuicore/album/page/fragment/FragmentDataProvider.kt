/*
 * Declares a single Boolean query, getIsRearDir, for implementing classes to answer.
 */
package cn.renvofen.caeuicore.album.page.fragment

interface FragmentDataProvider {
    fun getIsRearDir(): Boolean
}
