/*
 * Stores the vibrate choice in local UI state first, then forwards the same value to
 * toggleVibrate.
 */
package com.galtatia.dronedetector.ui

import androidx.compose.runtime.MutableState

class DetectorScreenVibrateToggle(
    private val vm: MainViewModel,
    private val vibrateOn: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        vibrateOn.value = it
        vm.toggleVibrate(it)
    }
}
