/*
 * Names the ui kinds read from each entry's "ui" field; PreferenceBuilder checks for UIHeader and
 * UIAction so it can skip the value lookup.
 */
package m.mifan.acase.core.preferences

// ui response type
const val UIList = "UIList"
const val UIInput = "UIInput"
const val UISwitch = "UISwitch"
const val UISeekBar = "UISeekBar"
const val UIAbout = "UIAbout"
const val UIReset = "UIReset"
const val UIStorage = "UIStorage"
const val UIUpload = "UIUpload"
const val UIHeader = "UIHeader"
const val UIText = "UIText"
const val UISDFormat = "UISDFormat"
const val UIAction = "UIAction"
