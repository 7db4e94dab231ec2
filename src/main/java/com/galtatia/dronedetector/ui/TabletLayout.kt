/*
 * Renders the detector screen for large windows and decides when a window counts as a tablet or as
 * wide enough for two panes. TabletDetectorScreen collects the view model's microphone, state and
 * config flows. It lays them out as a left column (microphone, start/stop, status and metrics) and
 * a right column (spectrum and settings). The sound, vibrate and help flags live only in
 * remembered Compose state. Their State holders, like those of the state and config flows, go to
 * the TabletDetector callbacks rather than plain values. ContactEmailLink closes the screen with a
 * tappable address that opens a mail app.
 */
package com.galtatia.dronedetector.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtatia.dronedetector.R

/**
 * Both tests must pass. The window must be at least Medium width (600dp and up in the window size
 * class library), and the device's smallest width must be at least 600dp. A phone in landscape
 * with an 800dp wide window but a 400dp smallest width is therefore not a tablet.
 */
@Composable
fun isTablet(windowSizeClass: WindowSizeClass): Boolean {
    val cfg = LocalConfiguration.current
    return windowSizeClass.widthSizeClass >= WindowWidthSizeClass.Medium &&
        cfg.smallestScreenWidthDp >= 600
}

/**
 * Independent of isTablet. A 700dp window is Medium, so it may count as a tablet while this still
 * returns false; only Expanded widths (840dp and up) give true.
 */
@Composable
fun useTwoPane(windowSizeClass: WindowSizeClass): Boolean =
    windowSizeClass.widthSizeClass >= WindowWidthSizeClass.Expanded

/**
 * Zero tonal elevation keeps the surface at exactly BG, with no elevation tint over the header.
 */
@Composable
fun TabletHeaderRow() {
    Surface(color = BG, tonalElevation = 0.dp) { HeaderRow() }
}

@Composable
fun TabletDetectorScreen(vm: MainViewModel) {
    val mics by vm.mics.collectAsState()
    val selectedMic by vm.selectedMicId.collectAsState()
    // Both the State holder and its delegated value are kept, because TabletDetectorCombinedScore
    // and the settings callbacks below take the State object rather than a snapshot.
    val stateHolder = vm.state.collectAsState()
    val state by stateHolder
    val cfgHolder = vm.config.collectAsState()
    val cfg by cfgHolder
    // Sound and vibrate start as on each time this screen enters composition. They are plain
    // remember, not saved or taken from the view model config, so they reset when the screen
    // leaves composition.
    val soundHolder = remember { mutableStateOf(true) }
    val soundEnabled by soundHolder
    val vibrateHolder = remember { mutableStateOf(true) }
    val vibrateEnabled by vibrateHolder
    val showHelpHolder = remember { mutableStateOf(false) }
    var showHelp by showHelpHolder

    // The dismiss lambda clears the flag, which removes the dialog on the next recomposition.
    if (showHelp) HelpDialog { showHelp = false }

    val scroll = rememberScrollState()

    // The whole screen scrolls vertically, so both columns and the contact link stay reachable on
    // short windows.
    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 24.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Column weights 1 and 1.2 split the width left after the 16dp gap. For example, 1000dp
        // minus 16dp leaves 984dp, giving about 447dp left and 537dp right.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Card(colors = CardDefaults.cardColors(containerColor = CARD)) {
                    Column(Modifier.padding(16.dp)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.label_microphone), color = ACCENT, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            TextButton(onClick = TabletDetectorShowHelpAction(showHelpHolder)) { Text(stringResource(R.string.btn_help), color = ACCENT, fontSize = 16.sp) }
                        }
                        Spacer(Modifier.height(10.dp))
                        MicSelector(mics, selectedMic, TabletDetectorSelectMic(vm), TabletDetectorRefreshMics(vm))
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Exactly one of Start or Stop is shown, switched by state.isRunning.
                    if (!state.isRunning) {
                        Button(onClick = { vm.start() }, Modifier.fillMaxWidth().height(56.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF5BC0BE))) { Text(stringResource(R.string.btn_start), fontWeight = FontWeight.Bold, fontSize = 17.sp) }
                    } else {
                        OutlinedButton(onClick = { vm.stop() }, Modifier.fillMaxWidth().height(56.dp)) { Text(stringResource(R.string.btn_stop), fontWeight = FontWeight.Bold, fontSize = 17.sp) }
                    }
                }
                // The status card turns red only while a drone is detected; otherwise it uses the
                // normal card color.
                Card(colors = CardDefaults.cardColors(containerColor = if (state.isDroneDetected) Color(0xFFFF1744) else CARD)) {
                    Column(Modifier.padding(16.dp)) {
                        Text(stringResource(R.string.label_status), color = ACCENT, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                        // Detection takes precedence over running, so a detected drone shows the
                        // detected label even though the detector is also running.
                        val statusLabel = when {
                            state.isDroneDetected -> R.string.status_detected
                            state.isRunning -> R.string.status_listening
                            else -> R.string.status_idle
                        }
                        Text(stringResource(statusLabel), color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(12.dp))
                        // The percentage is truncated, not rounded: a combinedScore of 0.737 gives
                        // 73.7, which shows as "73 %".
                        MetricRow(stringResource(R.string.label_confidence), "${(100 * state.combinedScore).toInt()} %")
                        // The bar fills by combinedScore clamped to 0..1.
                        LinearProgressIndicator(progress = TabletDetectorCombinedScore(stateHolder), modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)), color = ACCENT, trackColor = Color(0xFF3A506B))
                        Spacer(Modifier.height(10.dp))
                        // "%.0f" rounds to whole hertz, so a peak of 187.6 shows as "188 Hz".
                        MetricRow(stringResource(R.string.label_peak_freq), "%.0f Hz".format(state.peakHz))
                        MetricRow("BPF", "%.0f Hz".format(state.bpfHz))
                        MetricRow(stringResource(R.string.label_rms), "%.4f".format(state.rms))
                        MetricRow("FFT", "%.2f".format(state.fftScore))
                        // The ML score row appears only when a model is available; otherwise a
                        // fixed warning line takes its place.
                        if (state.mlAvailable) {
                            MetricRow("ML (${state.mlMode})", "%.2f".format(state.mlScore))
                        } else {
                            Text("ML: модель не загружена. Положите yamnet.tflite в assets/", color = Color(0xFFFFB74D), fontSize = 13.sp)
                        }
                        // The error line and its spacer are added only when errorMsg is non-null.
                        state.errorMsg?.let {
                            Spacer(Modifier.height(8.dp))
                            Text("⚠ $it", color = Color(0xFFFFB74D))
                        }
                    }
                }
            }
            Column(Modifier.weight(1.2f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Card(colors = CardDefaults.cardColors(containerColor = CARD)) {
                    Column(Modifier.padding(16.dp)) {
                        // The title gets half the sample rate, the highest frequency the spectrum
                        // can hold; 48000 gives 24000.
                        Text(stringResource(R.string.spectrum_title, state.sampleRate / 2), color = ACCENT, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(10.dp))
                        Box(Modifier.fillMaxWidth().height(260.dp), contentAlignment = Alignment.TopStart) {
                            // The band limits come from the config and the peak from the detector
                            // state, so a config change redraws the view without a new analysis
                            // frame.
                            SpectrumView(spectrum = state.spectrum, sampleRate = state.sampleRate, fMin = cfg.fMin, fMax = cfg.fMax, peakHz = state.peakHz)
                        }
                    }
                }
                Card(colors = CardDefaults.cardColors(containerColor = CARD)) {
                    Column(Modifier.padding(16.dp)) {
                        Text(stringResource(R.string.settings), color = ACCENT, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp))
                        // Config values are converted to Float for the sliders. Each slider limits
                        // its own value only: threshold 0.2 to 0.95, minimum frequency 40 to 200,
                        // maximum frequency 150 to 600.
                        SliderRow(stringResource(R.string.threshold), cfg.threshold.toFloat(), 0.2f..0.95f, TabletDetectorThresholdChange(vm, cfgHolder))
                        SliderRow(stringResource(R.string.freq_min), cfg.fMin.toFloat(), 40f..200f, TabletDetectorFMinChange(vm, cfgHolder))
                        SliderRow(stringResource(R.string.freq_max), cfg.fMax.toFloat(), 150f..600f, TabletDetectorFMaxChange(vm, cfgHolder))
                        // The switch shows on only when the config asks for ML and a model is
                        // loaded, so without a model it shows off whatever cfg.useMl holds.
                        SwitchRow(stringResource(R.string.use_ml), cfg.useMl && state.mlAvailable, TabletDetectorUseMlChange(vm, cfgHolder))
                        // These switches read the local remembered flags, and each callback gets
                        // the view model together with the matching holder.
                        SwitchRow(stringResource(R.string.signal_beep), soundEnabled, TabletDetectorSoundToggle(vm, soundHolder))
                        SwitchRow(stringResource(R.string.signal_vibrate), vibrateEnabled, TabletDetectorVibrateToggle(vm, vibrateHolder))
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The link sits below both columns at full width, outside the two-column Row.
        ContactEmailLink()
        Spacer(Modifier.height(8.dp))
    }
}

/** The contact address; a tap opens a mail app with the subject filled in. */
@Composable
fun ContactEmailLink() {
    val ctx = LocalContext.current
    val email = stringResource(R.string.contact_email)
    // Clickable comes before padding, so the tap area includes the 10dp padding around the text.
    Text(email, modifier = Modifier.fillMaxWidth().clickable {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            // The address is read again with ctx.getString because stringResource can only be
            // called during composition, not inside the click lambda. ACTION_SENDTO with a mailto:
            // URI lets only email apps handle the intent.
            data = Uri.parse("mailto:" + ctx.getString(R.string.contact_email))
            putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.contact_subject))
        }
        // Without an app that handles mailto:, startActivity throws; runCatching absorbs this, so
        // the tap simply does nothing.
        runCatching { ctx.startActivity(intent) }
    }.padding(10.dp), color = ACCENT, fontSize = 15.sp, textDecoration = TextDecoration.Underline, textAlign = TextAlign.Center)
}
