/*
 * Turns a Float slider value into a config update that changes only fMax and keeps the current
 * other fields.
 */
package com.galtatia.dronedetector.ui

import androidx.compose.runtime.State
import com.galtatia.dronedetector.audio.DetectionConfig

class TabletDetectorFMaxChange(
    private val vm: MainViewModel,
    private val configState: State<DetectionConfig>
) : (Float) -> Unit {
    override fun invoke(it: Float) {
        vm.updateConfig(configState.value.copy(fMax = it.toDouble()))
    }
}
