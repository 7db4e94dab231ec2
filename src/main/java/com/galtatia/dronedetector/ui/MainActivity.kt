/*
 * Entry activity. It applies a dark Material theme built from the shared palette, then shows
 * either a permission prompt or the main screen, depending on whether RECORD_AUDIO is granted.
 * After the permission request returns, the grant is checked again, and recomposition switches to
 * MainScreen once the microphone is allowed. MainScreen chooses the tablet and two-pane layouts
 * from the window size class and assembles a Scaffold from helper content objects, with the
 * selected tab index saved across recreation.
 */
package com.galtatia.dronedetector.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galtatia.dronedetector.R

/** The start: asks for the microphone (AudioCapture refuses without it), then the main screen. */
class MainActivity : ComponentActivity() {
    @OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Color(0xFF5BC0BE),
                    secondary = ACCENT,
                    background = BG,
                    surface = BG,
                    surfaceVariant = CARD,
                ),
            ) {
                // Seeded from the current grant on first composition and updated only when the
                // permission request returns.
                var granted by remember { mutableStateOf(micGranted()) }
                val ask = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions(),
                ) { granted = micGranted() }
                if (granted) {
                    // The size class is computed from this activity's window on each composition,
                    // so a resize changes the layout.
                    MainScreen(calculateWindowSizeClass(this))
                } else {
                    // Each tap on the grant button launches the request again.
                    PermissionScreen { ask.launch(PERMISSIONS) }
                }
            }
        }
    }

    private fun micGranted() = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

    companion object {
        /**
         * POST_NOTIFICATIONS is a runtime permission only from API 33, so it is requested only
         * there.
         */
        private val PERMISSIONS = if (Build.VERSION.SDK_INT >= 33) {
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        } else {
            arrayOf(Manifest.permission.RECORD_AUDIO)
        }
    }
}

/**
 * vm defaults to viewModel(), which returns the same MainViewModel for this activity across
 * recompositions and configuration changes.
 */
@Composable
private fun MainScreen(windowSizeClass: WindowSizeClass, vm: MainViewModel = viewModel()) {
    val tablet = isTablet(windowSizeClass)
    val twoPane = useTwoPane(windowSizeClass)
    // rememberSaveable keeps the tab across activity recreation; 0 is the first tab.
    val selectedTab = rememberSaveable { mutableStateOf(0) }
    // Called through their own types: handed over as composable lambdas they fail at run time.
    val top = MainScreenHeaderContent(tablet)
    val bottom = MainScreenNavigationContent(twoPane, selectedTab)
    // The content slot takes the lambda returned by mainScreenInnerContent, which receives the
    // Scaffold's inner padding.
    Scaffold(
        topBar = { top() },
        bottomBar = { bottom() },
        containerColor = BG,
        content = mainScreenInnerContent(twoPane, tablet, vm, selectedTab),
    )
}

@Composable
private fun PermissionScreen(onGrant: () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = BG) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.perm_required), color = Color.White, textAlign = TextAlign.Center)
            // onGrant is the activity's launcher call, so this button opens the system permission
            // request.
            Button(onClick = onGrant, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF5BC0BE))) {
                Text(stringResource(R.string.perm_grant))
            }
        }
    }
}
