package com.galtatia.dronedetector.ui

import androidx.compose.runtime.State
import com.galtatia.dronedetector.audio.DetectionConfig

class DetectorScreenFMaxChange(
    private val vm: MainViewModel,
    private val cfg: State<DetectionConfig>,
) : (Float) -> Unit {
    /**
     * Only fMax changes; every other field keeps its current value.
     */
    override fun invoke(it: Float) = vm.updateConfig(cfg.value.copy(fMax = it.toDouble()))
}
