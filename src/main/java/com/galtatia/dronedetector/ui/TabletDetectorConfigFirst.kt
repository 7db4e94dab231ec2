package com.galtatia.dronedetector.ui

import androidx.compose.runtime.State
import com.galtatia.dronedetector.audio.DetectionConfig

private class TabletDetectorConfigFirst(
    private val vm: MainViewModel,
    private val configState: State<DetectionConfig>
) : (Float) -> Unit {
    override fun invoke(it: Float) {
        // Reads the config at call time, so only field1 changes; Float widened to Double.
        vm.updateConfig(configState.value.copy(field1 = it.toDouble()))
    }
}
