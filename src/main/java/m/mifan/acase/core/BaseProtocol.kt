/*
 * Sets the contract a protocol implements: suspend calls fetch the live URL and resolution and
 * delete media, reporting each path's success for lists, while plain calls classify mode and
 * parameter strings.
 */
package m.mifan.acase.core

/**
 * 协议基类
 */
abstract class BaseProtocol {


    /**
     * 获取播放地址
     */
    abstract suspend fun getLiveUrl(): String

    /**
     * 判断解析是为图片模式
     */
    abstract fun isPhotoMode(mode: String): Boolean

    /**
     * 判断是否为分辨率参数名称
     */
    abstract fun isResolutionParameter(name: String): Boolean

    /**
     * 获取分辨率
     */
    abstract suspend fun getResolution(mode: String): String

    /**
     * 删除媒体文件
     */
    abstract suspend fun deleteMediaFile(path: String): Boolean

    /**
     * 删除媒体文件列表
     */
    abstract suspend fun deleteMediaFiles(paths: List<String>): Map<String, Boolean>

    abstract fun release()

    fun log(any: Any) {
    }

}
