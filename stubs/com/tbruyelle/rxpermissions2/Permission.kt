/*
 * Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2), which no registry here
 * serves. Written from this app's callers: only the members that they use.
 */
package com.tbruyelle.rxpermissions2

/**
 * The outcome of one request: granted when every permission asked for is granted; the rationale
 * flag when any refused permission may still be asked for again.
 */
class Permission(val granted: Boolean, val shouldShowRequestPermissionRationale: Boolean)
