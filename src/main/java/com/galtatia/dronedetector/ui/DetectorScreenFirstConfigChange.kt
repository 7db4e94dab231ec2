package com.galtatia.dronedetector.ui

import androidx.compose.runtime.State
import com.galtatia.dronedetector.audio.DetectionConfig

private class DetectorScreenFirstConfigChange(
    private val vm: MainViewModel,
    private val cfg: State<DetectionConfig>,
) : (Float) -> Unit {
    /**
     * Copies the current config, so only motorMinDb changes; the Float widens to Double.
     */
    override fun invoke(it: Float) = vm.updateConfig(cfg.value.copy(motorMinDb = it.toDouble()))
}
