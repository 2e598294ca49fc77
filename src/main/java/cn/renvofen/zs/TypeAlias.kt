/*
 * Gives short names to the local file adapter and the media query callback.
 */
package cn.renvofen.zs

typealias LocalMediaAdapter = InternalFileDaoUtil.FileAdapter

typealias QueryMediaFileCallback = (List<InternalFileDaoUtil>?) -> Unit
