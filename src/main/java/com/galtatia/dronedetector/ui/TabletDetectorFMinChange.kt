package com.galtatia.dronedetector.ui

import androidx.compose.runtime.State
import com.galtatia.dronedetector.audio.DetectionConfig

class TabletDetectorFMinChange(
    private val vm: MainViewModel,
    private val configState: State<DetectionConfig>
) : (Float) -> Unit {
    override fun invoke(it: Float) {
        // Copies the current config so every field except fMin keeps its value.
        vm.updateConfig(configState.value.copy(fMin = it.toDouble()))
    }
}
