/*
 * Declares the flag pair a host supplies to describe its build variant.
 */
package com.solnevo.camera.gpsparser

interface BuildConfigProvider {
    val isTecent: Boolean
    val isGoogle: Boolean
}
