/*
 * Wraps the view model's refreshMics as a no-argument callback.
 */
package com.galtatia.dronedetector.ui

class DetectorScreenRefreshMicsAction(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() = vm.refreshMics()
}
