/*
 * Supplies the combinedScore as a Float clamped to 0..1, so 1.4 gives 1 and -0.2 gives 0.
 */
package com.galtatia.dronedetector.ui

import androidx.compose.runtime.State
import com.galtatia.dronedetector.audio.DetectionState

class DetectorScreenScoreProvider(private val state: State<DetectionState>) : () -> Float {
    override fun invoke(): Float = state.value.combinedScore.toFloat().coerceIn(0f, 1f)
}
