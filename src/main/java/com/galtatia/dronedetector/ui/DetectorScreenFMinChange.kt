/*
 * Turns a Float callback into a config update that copies the current config and replaces only
 * fMin, widened to Double.
 */
package com.galtatia.dronedetector.ui

import androidx.compose.runtime.State
import com.galtatia.dronedetector.audio.DetectionConfig

class DetectorScreenFMinChange(
    private val vm: MainViewModel,
    private val cfg: State<DetectionConfig>,
) : (Float) -> Unit {
    override fun invoke(it: Float) = vm.updateConfig(cfg.value.copy(fMin = it.toDouble()))
}
