package com.galtatia.dronedetector.ui

import androidx.compose.runtime.State
import com.galtatia.dronedetector.audio.DetectionConfig

private class TabletDetectorConfigSecond(
    private val vm: MainViewModel,
    private val configState: State<DetectionConfig>
) : (Float) -> Unit {
    override fun invoke(it: Float) {
        // Copies the current config so every field except field2 keeps its value.
        vm.updateConfig(configState.value.copy(field2 = it.toDouble()))
    }
}
