/*
 * Keeps the single active Case and swaps it to fit the camera chip. getChip maps the device
 * address to a chip, and setCaseInstance builds the matching backend.
 */
package m.mifan.acase.core

import cn.renvofen.caeuicore.CaeuicoreStatusManager

import m.mifan.acase.hisi.HisiCase
import m.mifan.acase.ly.LyCase
import m.mifan.acase.mstare.MsCase

/**
 * Case管理者，一个app只会有一个
 */
object CaseManager {
    /**
     * Declared before init so it already exists when init assigns it. It is reused for any
     * unmatched chip.
     */
    private val emptyCase = EmptyCase()
    var activeCase: Case
        private set
    fun getChip(ip: String) = when (ip) {
        "192.168.1.1" -> {
            Chip.MStart
        }
        "192.168.0.1" -> {
            Chip.Hisi
        }
        "192.168.1.254" -> {
            Chip.Ly
        }
        else -> {
            Chip.None
        }
    }

    /**
     * Selecting the current chip does nothing. Otherwise the old case is released before the new
     * one replaces it.
     */
    fun setCaseInstance(chip: Chip) {
        if (activeCase.getChip() == chip) {
            return
        }
        activeCase.release()
        activeCase = when (chip) {
            Chip.MStart -> {
                MsCase()
            }
            Chip.Hisi -> {
                CaeuicoreStatusManager.isHiSiCase = true
                HisiCase()
            }
            Chip.Ly -> {
                LyCase()
            }
            else -> {
                emptyCase
            }
        }

    }

    init {
        activeCase = emptyCase
    }
}
