package cn.renvofen.caeuicore

/**
 *      自定义UI相关
 */
object CaeuicoreStatusManager {
    /**
     * 是否华为手机
     */
    var isHiSiCase = false
}
