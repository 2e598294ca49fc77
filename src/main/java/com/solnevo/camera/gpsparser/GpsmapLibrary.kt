/*
 * Holds a BuildConfigProvider that initialize must set before getIsTecent. Otherwise the lateinit
 * read throws.
 */
package com.solnevo.camera.gpsparser

object GpsmapLibrary {
    private lateinit var flavorConfig: BuildConfigProvider
    fun initialize(provider: BuildConfigProvider) {
        flavorConfig = provider
    }

    fun getIsTecent() = flavorConfig.isTecent
}
