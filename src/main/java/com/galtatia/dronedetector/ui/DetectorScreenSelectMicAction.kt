/*
 * Passes the Int it receives unchanged to the view model's selectMic.
 */
package com.galtatia.dronedetector.ui

class DetectorScreenSelectMicAction(private val vm: MainViewModel) : (Int) -> Unit {
    override fun invoke(it: Int) = vm.selectMic(it)
}
