/*
 * Stores the new sound value in shared UI state first, then passes it to toggleSound.
 */
package com.galtatia.dronedetector.ui

import androidx.compose.runtime.MutableState

class TabletDetectorSoundToggle(
    private val vm: MainViewModel,
    private val soundOn: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        soundOn.value = it
        vm.toggleSound(it)
    }
}
