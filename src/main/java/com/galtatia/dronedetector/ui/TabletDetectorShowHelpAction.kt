/*
 * Callback that sets the shared showHelp flag to true; it never clears it.
 */
package com.galtatia.dronedetector.ui

import androidx.compose.runtime.MutableState

class TabletDetectorShowHelpAction(private val showHelp: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        showHelp.value = true
    }
}
