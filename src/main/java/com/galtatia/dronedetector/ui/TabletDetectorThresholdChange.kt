package com.galtatia.dronedetector.ui

import androidx.compose.runtime.State
import com.galtatia.dronedetector.audio.DetectionConfig

class TabletDetectorThresholdChange(
    private val vm: MainViewModel,
    private val configState: State<DetectionConfig>
) : (Float) -> Unit {
    override fun invoke(it: Float) {
        // Reads the config at call time, so only threshold changes; Float widened to Double.
        vm.updateConfig(configState.value.copy(threshold = it.toDouble()))
    }
}
