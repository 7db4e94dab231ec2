package com.galtatia.dronedetector.ui

import androidx.compose.runtime.State
import com.galtatia.dronedetector.audio.DetectionConfig

class TabletDetectorUseMlChange(
    private val vm: MainViewModel,
    private val configState: State<DetectionConfig>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Only useMl changes; the rest of the current config carries over.
        vm.updateConfig(configState.value.copy(useMl = it))
    }
}
