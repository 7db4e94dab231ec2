/*
 * Immutable set of detection settings with defaults; copy() gives a changed variant.
 */
package com.galtatia.dronedetector.audio

data class DetectionConfig(
    val threshold: Double = 0.55,
    val fMin: Double = 80.0,
    val fMax: Double = 260.0,
    val useMl: Boolean = true,
    val mlWeight: Double = 0.5,
    val triggerHoldMs: Long = 700L
)
