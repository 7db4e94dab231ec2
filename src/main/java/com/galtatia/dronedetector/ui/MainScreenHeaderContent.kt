/*
 * Draws TabletHeaderRow or HeaderRow, chosen by a flag fixed at construction.
 */
package com.galtatia.dronedetector.ui

import androidx.compose.runtime.Composable

class MainScreenHeaderContent(private val tablet: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (tablet) TabletHeaderRow() else HeaderRow()
    }
}
