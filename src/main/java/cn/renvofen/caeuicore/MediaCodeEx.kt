/*
 * Scans the device codec list to set flags for H.265 decoding, general codec support, a
 * Hisi/Huawei codec and a device-fit flag, logging each codec name through LogEx.logTag to the
 * "http" file. checkMediaCodec must run before the getters mean anything, and LogEx must be
 * initialised first. A flag, once changed, is never changed back, so a repeat scan cannot undo an
 * earlier result.
 */
package cn.renvofen.caeuicore

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import java.io.IOException

object MediaCodeEx {

    /**
     * Becomes true when any codec name contains "h264" or matches an HEVC decoder pattern; only
     * this object can set it.
     */
    var isSupportMediaCodec = false
        private set
    //是否支持h265硬解
    private var hasH265Codec = false

    fun isSupportH265Codec() = hasH265Codec

    private var hasHaisiCodec = false

    fun isHaisiCodec() = hasHaisiCodec

    /**
     * Starts true and is cleared only by the nine-codec check in checkMediaCodec; read through the
     * negated getter.
     */
    private var supportMobile = true

    fun isNotSupportMobile()= !supportMobile

    fun checkMediaCodec() {
        val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        var avcEncoder: MediaCodecInfo? = null
        val infos = codecList.codecInfos
        // The check runs only when exactly nine codecs are listed; any other count leaves
        // supportMobile unchanged.
        if(infos.size == 9){
            // supportMobile is cleared unless some codec is an OMX.qti codec without "h264" in its name
            var hasQtiCodec = false
            for (info: MediaCodecInfo in infos) {
                if(!info.name.contains("h264") && info.name.contains("OMX.qti")){
                    hasQtiCodec = true
                    break
                }
            }
            if(!hasQtiCodec){
                supportMobile = false
            }
        }
        // Every codec is checked for H.265, Hisi and h264 names, wherever the first video/avc
        // encoder stands in the list.
        for (info: MediaCodecInfo in infos) {
            LogEx.logTag("checkMediaCodec   MediaCodecInfo = ${info.name}", "http")
            // A name matching any of the three HEVC decoder patterns also counts as general codec
            // support.
            if (info.name.contains("h265.decoder") || info.name.contains("hevc.decoder") || info.name.contains("decoder.hevc")) {
                hasH265Codec = true
                isSupportMediaCodec = true
            }
            // Both substrings must appear, case-sensitively, in the same codec name.
            if (info.name.contains("hisi") && info.name.contains("huawei")) {
                hasHaisiCodec = true
            }
            if (info.name.contains("h264")) {
                isSupportMediaCodec = true
            }

            // Decoders skip the MIME scan.
            if (!info.isEncoder) {
                continue
            }
            val types = info.supportedTypes
            for (index in types.indices) {
                println("checkMediaCodec   MediaCodecInfo = ${info.name}   types=${types[index]}")
                if (types[index].equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true)) {
                    avcEncoder = info
                    break
                }
            }
        }
    }

    /**
     * 获取“视频/编码”格式
     */
    @Throws(IOException::class)
    fun getVideoDecoderFormats() {
        val h265Format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080)
        // createDecoderByType throws IOException when no AVC decoder can be created, as the Throws
        // annotation declares; on success the decoder is released at once.
        val decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        decoder.release()
    }
}
