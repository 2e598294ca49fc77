package cn.renvofen.caeuicore

/**
 *      自定义UI相关
 */
object CaeuicoreStatusManager {
    /**
     * 是否海思方案的记录仪
     */
    var isHiSiCase = false
}
