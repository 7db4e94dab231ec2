/*
 * A callback that sets the shared help flag to true; nothing here resets it.
 */
package com.galtatia.dronedetector.ui

import androidx.compose.runtime.MutableState

class DetectorScreenShowHelpAction(private val showHelp: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showHelp.value = true
    }
}
