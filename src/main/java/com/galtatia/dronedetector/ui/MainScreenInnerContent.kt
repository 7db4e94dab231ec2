/*
 * Builds the PaddingValues-taking composable lambda that shows a detector screen and an
 * exploration screen, either side by side or one at a time by a shared tab index. Both screens get
 * the same view model, and isTabletUi only picks which detector screen is used.
 */
package com.galtatia.dronedetector.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * selectedTab.value is read only in single-pane mode, so the tab index has no effect while twoPane
 * is true.
 */
fun mainScreenInnerContent(twoPane: Boolean, isTabletUi: Boolean, model: MainViewModel, selectedTab: MutableState<Int>): @Composable (PaddingValues) -> Unit = { innerPadding ->
  if (twoPane) {
    Row(
      modifier = Modifier
        .fillMaxSize()
        .padding(innerPadding),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      Box(
        modifier = Modifier
          .weight(1f)
          .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
      ) {
        if (isTabletUi) {
          TabletDetectorScreen(vm = model)
        } else {
          DetectorScreen(vm = model)
        }
      }
      // Weights 1 and 1.2 split the row width, so 1100 dp gives the detector 500 dp and
      // exploration 600 dp.
      Box(
        modifier = Modifier
          .weight(1.2f)
          .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
      ) {
        ExplorationScreen(vm = model)
      }
    }
  } else {
    Box(
      modifier = Modifier
        .fillMaxSize()
        .padding(innerPadding),
      contentAlignment = Alignment.TopStart,
    ) {
      // Values other than 0 and 1 match no branch and leave the box empty.
      when (selectedTab.value) {
        0 -> {
          if (isTabletUi) {
            TabletDetectorScreen(vm = model)
          } else {
            DetectorScreen(vm = model)
          }
        }

        1 -> {
          ExplorationScreen(vm = model)
        }
      }
    }
  }
}
