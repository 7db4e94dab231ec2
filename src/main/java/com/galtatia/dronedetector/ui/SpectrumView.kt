/*
 * Draws the normalised spectrum on a Compose Canvas, mapping hertz linearly across the width from
 * 0 to Nyquist, then shades the search band and marks the peak.
 */
package com.galtatia.dronedetector.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.galtatia.dronedetector.audio.DetectionEngine

/**
 * The normalised spectrum as a line over 0..Nyquist (bins sampleRate / FFT_SIZE Hz apart), the
 * fMin–fMax search band shaded and the peak marked.
 */
@Composable
fun SpectrumView(spectrum: FloatArray, sampleRate: Int, fMin: Double, fMax: Double, peakHz: Double) {
    Canvas(Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)).background(BG)) {
        // An empty spectrum leaves only the rounded background.
        if (spectrum.isEmpty()) return@Canvas
        val nyquist = sampleRate / 2f
        val binHz = sampleRate.toFloat() / DetectionEngine.FFT_SIZE
        // Frequencies are clamped to 0..Nyquist before scaling, e.g. at 16000 Hz a 2000 Hz value
        // lands at a quarter of the width.
        fun x(hz: Double) = (hz / nyquist).toFloat().coerceIn(0f, 1f) * size.width
        drawRect(ACCENT.copy(alpha = 0.15f), Offset(x(fMin), 0f), Size(x(fMax) - x(fMin), size.height))
        val line = Path()
        for (i in spectrum.indices) {
            val px = x((i * binHz).toDouble())
            // Amplitude is clamped to 0..1 and flipped, so 1 reaches the top edge.
            val py = size.height * (1f - spectrum[i].coerceIn(0f, 1f))
            if (i == 0) line.moveTo(px, py) else line.lineTo(px, py)
        }
        drawPath(line, Color(0xFF5BC0BE), style = Stroke(width = 2f))
        // The peak line is drawn in every case, so a peak of 0 Hz sits on the left edge.
        drawLine(Color(0xFFFF1744), Offset(x(peakHz), 0f), Offset(x(peakHz), size.height), strokeWidth = 2f)
    }
}
