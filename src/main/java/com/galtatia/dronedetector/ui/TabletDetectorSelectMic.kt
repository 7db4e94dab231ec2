/*
 * Passes the chosen Int, unchanged, to the view model's selectMic.
 */
package com.galtatia.dronedetector.ui

class TabletDetectorSelectMic(private val vm: MainViewModel) : (Int) -> Unit {
    override fun invoke(it: Int) {
        vm.selectMic(it)
    }
}
