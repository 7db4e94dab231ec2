/*
 * Stores the new vibrate value in shared UI state first, then passes it to toggleVibrate.
 */
package com.galtatia.dronedetector.ui

import androidx.compose.runtime.MutableState

class TabletDetectorVibrateToggle(
    private val vm: MainViewModel,
    private val vibrateOn: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        vibrateOn.value = it
        vm.toggleVibrate(it)
    }
}
