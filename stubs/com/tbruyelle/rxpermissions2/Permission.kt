// Stand-in for RxPermissions' Permission: the result for one permission name (granted, and whether
// the app should show a rationale before asking again).
package com.tbruyelle.rxpermissions2

/**
 * Result of asking for the permission [name].
 */
data class Permission(
    val name: String,
    val granted: Boolean,
    val shouldShowRequestPermissionRationale: Boolean
)
