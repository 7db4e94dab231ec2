/*
 * Shows a snapshot in an OpenGL surface view with text captions laid over it. One renderer is kept
 * across recompositions. Each new snapshot is pushed into that renderer, and the view is asked to
 * redraw once the AndroidView factory has created it and stored it in a holder.
 */
package com.galtatia.dronedetector.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.galtatia.dronedetector.R

/**
 * Spectrogram drawn by an OpenGL surface view, with an axes caption at the top
 * and the value ranges (frequency, 0–1, time) at the bottom.
 */
@Composable
fun Spectrogram3DGl(
    snapshot: SpectrogramSnapshot,
    modifier: Modifier = Modifier
) {
    val renderer = remember { SpectrumGlRenderer() }
    val view = remember(renderer) { mutableHolder<SpectrumGlSurfaceView>() }
    // Keyed on the snapshot, so it runs again only when a different snapshot arrives; the safe
    // call skips the redraw request until the factory has stored the view.
    LaunchedEffect(snapshot) {
        renderer.updateData(snapshot)
        view.value?.requestRender()
    }
    val axesLabel = stringResource(R.string.label_3d_axes)
    // Each unit is the text after ", " in its axis resource, or the whole text if it has none; a
    // durationMs of 2500 gives "0–2.5".
    val rangesLabel = "0–3000 ${stringResource(R.string.axis_freq_hz).substringAfter(", ")} · 0–1 · 0–${String.format("%.1f", snapshot.durationMs / 1000f)} ${stringResource(R.string.axis_time_s).substringAfter(", ")}"
    Box(modifier = modifier) {
        // The factory records the view it creates so the effect above can request renders on it.
        AndroidView(
            factory = { ctx ->
                SpectrumGlSurfaceView(ctx, renderer).also { view.value = it }
            },
            modifier = Modifier.fillMaxSize()
        )
        Text(
            text = axesLabel,
            modifier = Modifier.align(Alignment.TopStart).padding(6.dp),
            color = Color(0xFFB7C0D8),
            fontSize = 10.sp
        )
        Column(
            modifier = Modifier.align(Alignment.BottomStart).padding(6.dp)
        ) {
            Text(
                text = rangesLabel,
                color = Color(0xFF6FFFE9),
                fontSize = 10.sp
            )
        }
    }
}

private fun <T> mutableHolder(): MutableHolder<T> = MutableHolder()

private fun max1(v: Int): Float = if (v < 1) 1f else v.toFloat()
