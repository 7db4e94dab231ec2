package com.galtatia.dronedetector.ui

import androidx.compose.runtime.State
import com.galtatia.dronedetector.audio.DetectionConfig

class DetectorScreenUseMlChange(
    private val vm: MainViewModel,
    private val cfg: State<DetectionConfig>,
) : (Boolean) -> Unit {
    /**
     * Replaces just useMl and leaves every other config field as is.
     */
    override fun invoke(it: Boolean) = vm.updateConfig(cfg.value.copy(useMl = it))
}
