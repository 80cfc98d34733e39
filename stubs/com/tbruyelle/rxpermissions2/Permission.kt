// Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2), which is not served here:
// the result of one runtime-permission request.
package com.tbruyelle.rxpermissions2

/**
 * Unlike the library's Permission, this has no field-wise equals or hashCode.
 */
class Permission(
    val name: String,
    val granted: Boolean,
    val shouldShowRequestPermissionRationale: Boolean
)
