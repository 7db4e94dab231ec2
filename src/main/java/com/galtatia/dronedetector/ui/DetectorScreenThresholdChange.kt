package com.galtatia.dronedetector.ui

import androidx.compose.runtime.State
import com.galtatia.dronedetector.audio.DetectionConfig

class DetectorScreenThresholdChange(
    private val vm: MainViewModel,
    private val cfg: State<DetectionConfig>,
) : (Float) -> Unit {
    /**
     * Copies the current config, so only threshold changes; the Float widens to Double.
     */
    override fun invoke(it: Float) = vm.updateConfig(cfg.value.copy(threshold = it.toDouble()))
}
