package m.mifan.acase.core

/**
 * The camera family, told from the Wi-Fi gateway address by CaseManager.getChip.
 */
enum class Chip {
    None, Ly, MStart, Hisi
}
