package com.galtatia.dronedetector.ui

class TabletDetectorRefreshMics(private val vm: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        // Takes no arguments, so it fits a plain click callback slot.
        vm.refreshMics()
    }
}
