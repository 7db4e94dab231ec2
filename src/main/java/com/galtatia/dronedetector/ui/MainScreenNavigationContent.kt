/*
 * Draws a two-item navigation bar that reads and writes a shared selected-tab index, so whoever
 * owns selectedTab decides which content shows. Only 0 and 1 are ever written here; in two-pane
 * mode nothing is drawn and the index is left unchanged.
 */
package com.galtatia.dronedetector.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class MainScreenNavigationContent(
    private val twoPane: Boolean,
    private val selectedTab: MutableState<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The bottom bar is only shown in single-pane layout
        if (!twoPane) {
            NavigationBar(containerColor = CARD) {
                // Selected when the index is 0; a tap writes 0, and that state change recomposes
                // both items.
                NavigationBarItem(
                    selected = selectedTab.value == 0,
                    onClick = { selectedTab.value = 0 },
                    icon = { Icon(Icons.Filled.Mic, null) },
                    label = { Text("实时监测") },
                )
                // Same pattern for index 1; both icons pass a null content description.
                NavigationBarItem(
                    selected = selectedTab.value == 1,
                    onClick = { selectedTab.value = 1 },
                    icon = { Icon(Icons.Filled.Settings, null) },
                    label = { Text("频率配置") },
                )
            }
        }
    }
}
