/*
 * Zero-argument callback that forwards straight to the view model's refreshMics.
 */
package com.galtatia.dronedetector.ui

class TabletDetectorRefreshMics(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.refreshMics()
    }
}
