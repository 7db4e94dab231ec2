/*
 * Stores the sound choice in local UI state first, then forwards the same value to toggleSound.
 */
package com.galtatia.dronedetector.ui

import androidx.compose.runtime.MutableState

class DetectorScreenSoundToggle(
    private val vm: MainViewModel,
    private val soundOn: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        soundOn.value = it
        vm.toggleSound(it)
    }
}
