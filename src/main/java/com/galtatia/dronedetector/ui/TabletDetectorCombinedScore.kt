/*
 * Reads the detector's combined score from the observed state on every call.
 */
package com.galtatia.dronedetector.ui

import androidx.compose.runtime.State
import com.galtatia.dronedetector.audio.DetectionState

class TabletDetectorCombinedScore(private val state: State<DetectionState>) :
    () -> Float {
    override fun invoke(): Float {
        // Clamps to 0..1, so 1.3 becomes 1.0.
        return state.value.combinedScore.toFloat().coerceIn(0.0f, 1.0f)
    }
}
