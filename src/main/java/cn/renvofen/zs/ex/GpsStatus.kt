package cn.renvofen.zs.ex

/**
 * GNSS fix summary; units follow the field comments below.
 */
data class GpsStatus(
    val satellites: Int,    // 卫星数量
    val meanCn0: Float,     // 平均载噪比 (dB-Hz)
    val hAcc: Float,        // 水平精度 (米)
    val isFixed: Boolean    // 是否已定位
)
