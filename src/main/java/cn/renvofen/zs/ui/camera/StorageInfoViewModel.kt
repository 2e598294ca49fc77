/*
 * Reads one storage card's capacity and reports it through the Event callbacks, and formats that
 * card on request. init must run first: it stores the event and card index that getSdcardInfo and
 * format both use, then starts the first read. Each read runs in a coroutine on scope and builds
 * an SdcardInfo, either from case.getSdcardInfo(id) or from the getSDCardEMMC() list. It then
 * emits the total size, followed by either the used size or a card-not-found signal.
 */
package cn.renvofen.zs.ui.camera

import android.content.Context
import android.util.Log

import androidx.lifecycle.LifecycleOwner

import cn.renvofen.zs.R

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import m.mifan.acase.core.SdcardInfo
import m.mifan.acase.core.viewmodel.CaseViewModel

class StorageInfoViewModel(lifecycleOwner: LifecycleOwner, context: Context) : CaseViewModel(lifecycleOwner, context) {

    private lateinit var event: Event
    /**
     * Picks the entry from the getSDCardEMMC() list: 0 means the first entry and any other value
     * means the last. When hasEMM is true, format also sends this number as its target.
     */
    private var cardNumber = 1

    fun init(event: Event, id: String? = null, type: Int) {
        this.event = event
        this.cardNumber = type
        getSdcardInfo(id)
    }

    private fun getSdcardInfo(id: String?, isFormat: Boolean = false) {
        scope.launch {

            // Without hasEMM the card is queried by id, and a null id yields null info, so no
            // callback fires at all.
            val info = if (!case.hasEMM) {
                if (id != null) {
                    case.getSdcardInfo(id)
                } else
                    null
            } else {
                case.getSDCardEMMC().list.run {
                    val sdInfo =
                        if (cardNumber == 0) {
                            first()
                        } else {
                            last()
                        }
                    // Sizes are divided by 1000 with integer truncation. For example, total 64000
                    // and free 16000 give used 48000, which become the fields 48, 16 and 64.
                    // formatBean receives the raw sizes.
                    val usedSpace = sdInfo.totalSize - sdInfo.freeSize
                    SdcardInfo(
                        1,
                        (usedSpace / 1000L).toInt(),
                        (sdInfo.freeSize / 1000L).toInt(),
                        (sdInfo.totalSize / 1000L).toInt()
                    ).apply {
                        formatBean(sdInfo.totalSize, sdInfo.freeSize, usedSpace)
                    }
                }
            }

            Log.d("123->", "getSdcardInfo=${info}")
            info?.run {
                if (state == 2) {//sd卡未检测到
                    event.onCardNotFound()
                } else {
                    event.onTotalSizeChange(info.totalFormat, info.totalUnit, totalSize)
                    if (totalSize > 0 && (totalFormat.toDoubleOrNull() ?: 0.0) > 0.0) {
                        // Right after a format, a used size of 0.2 MB or less is reported as zero
                        // and the rest of the read is skipped.
                        if (isFormat && usedFormat.toFloat() <= 0.2 && usedUnit == "MB") {
                            event.onUsedSizeChange("0.0", usedUnit, 0)
                            return@launch
                        }
                        if ((usedFormat.toDoubleOrNull() ?: 0.0) <= 0.0) {
                            usedSize = 0
                        }
                        if ((totalFormat.toDoubleOrNull() ?: 0.0) <= 0.0) {
                            usedSize = 0
                        }
                        event.onUsedSizeChange(usedFormat, usedUnit, usedSize)
                    } else {
                        event.onUsedSizeChange("0.0", usedUnit, 0)
                    }
                }
            }
        }
    }


    fun format(formatId: String, storageId: String) {
        event.onShowLoading(true)
        scope.launch {
            val formatResult = case.formatSDCard(if (case.hasEMM) cardNumber.toString() else formatId)
            if (!formatResult.success) {
                event.onShowLoading(false)
                event.onShowMessage(R.string.tips_format_failed)
                return@launch
            }
            delay(1500)
            // getSdcardInfo launches its own coroutine, so hiding the loading indicator and
            // showing the success message below do not wait for the refresh.
            getSdcardInfo(storageId, true)
            event.onShowLoading(false)
            event.onShowMessage(R.string.tips_format_success)
        }
    }



    interface Event : CaseViewModel.Event {
        fun onTotalSizeChange(formatSize: String, unit: String, size: Int)
        fun onUsedSizeChange(formatSize: String, unit: String, size: Int)
        fun onCardNotFound()
    }

}
