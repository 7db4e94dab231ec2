/*
 * Draws a pseudo-3D spectrogram on a Compose Canvas, with the newest spectrum frames at the front
 * and older ones pushed back toward the upper right. The public composable resolves the axis label
 * strings, then hands them and the snapshot to the inner composable, which does all the drawing.
 * The inner composable draws frames as filled polylines, oldest first, then adds grid lines, the
 * main axes and text labels. Every grid line and label position comes from the local project
 * function, which maps frequency, amplitude and depth ratios to screen coordinates.
 */
package com.galtatia.dronedetector.ui

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galtatia.dronedetector.R

/**
 * 3D спектрограмма: ось X — частота, ось Y — амплитуда, ось Z — время.
 * Строится через аксонометрическую проекцию с сужением по оси X к дальней границе.
 * Самый новый кадр — ближе к наблюдателю (снизу), старые уходят вглубь и вправо.
 */
@Composable
fun Spectrogram3DCanvas(
    snapshot: SpectrogramSnapshot,
    modifier: Modifier = Modifier
) {
    // The labels are resolved here because stringResource is composable and cannot be called
    // inside the Canvas draw lambda.
    val axisFreq = stringResource(R.string.axis_freq_hz)
    val axisAmp = stringResource(R.string.axis_amp_rel)
    val axisTime = stringResource(R.string.axis_time_s)
    Box(modifier = modifier) {
        Spectrogram3DCanvasInner(
            snapshot = snapshot,
            axisFreqLabel = axisFreq,
            axisAmpLabel = axisAmp,
            axisTimeLabel = axisTime,
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Composable
private fun Spectrogram3DCanvasInner(
    snapshot: SpectrogramSnapshot,
    axisFreqLabel: String,
    axisAmpLabel: String,
    axisTimeLabel: String,
    modifier: Modifier = Modifier
) {
    Canvas(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF050810))
    ) {
        val w = size.width
        val h = size.height
        val nFrames = snapshot.frames.size
        // Nothing is drawn without frames or bins; below this point every frame must hold at least
        // drawBins values, or frame[b] fails.
        if (nFrames == 0 || snapshot.binsPerFrame == 0) return@Canvas

        // Only the first 192 bins and the newest 80 frames are drawn; maxHz only places the
        // frequency ticks and labels.
        val drawBins = kotlin.math.min(snapshot.binsPerFrame, 192)
        val maxHz = 3000
        val showFrames = kotlin.math.min(nFrames, 80)
        // For example, 100 frames give startFrame 20, so frames 20..99 are shown.
        val startFrame = nFrames - showFrames

        // Параметры проекции
        val perspectiveX = w * 0.25f
        // At full depth the plane shifts right by perspectiveX and up by perspectiveY, and narrows
        // by twice perspectiveX.
        val perspectiveY = h * 0.55f
        val plotWidth = w * 0.95f
        val plotHeight = h * 0.40f
        val baseY = h - 8f
        val originX = 0f

        // Worked example: at depth 1, xOff = 0.25w and w2 = 0.95w − 0.5w = 0.45w, so the frequency
        // axis runs from 0.25w to 0.70w; at depth 0 it runs from 0 to 0.95w.
        fun project(freqRatio: Float, ampNorm: Float, depthRatio: Float): Offset {
            val xOff = perspectiveX * depthRatio
            val yOff = perspectiveY * depthRatio
            val w2 = plotWidth - 2f * perspectiveX * depthRatio
            val baseYL = baseY - yOff
            val x = originX + xOff + freqRatio * w2
            val y = baseYL - ampNorm.coerceIn(0f, 1f) * plotHeight
            return Offset(x, y)
        }

        // Рисуем ленты спектра: каждый кадр — тонкая линия на глубине
        for (i in 0 until showFrames) {
            val frameIdx = startFrame + i
            // The newest frame gets depth 0, at the front, and the oldest gets 1; with 80 frames,
            // i=0 gives 79/79 = 1, and a single frame gives 0/1 = 0. Drawing oldest first lets
            // nearer frames paint over older ones.
            val depthRatio = (showFrames - 1 - i).toFloat() / max1(showFrames - 1)
            // These lines repeat the geometry of project inline, so the two must be changed
            // together or the ribbons drift off the grid.
            val xOff = perspectiveX * depthRatio
            val yOff = perspectiveY * depthRatio
            val w2 = plotWidth - 2f * perspectiveX * depthRatio
            val baseYL = baseY - yOff

            val frame = snapshot.frames[frameIdx]
            // The colour moves from warmer at the front (0.76, 0.75, 0.6) to bluer at the back
            // (0.36, 0.525, 0.9).
            val colorBase = Color(
                red = 0.36f + (1f - depthRatio) * 0.4f,
                green = 0.75f * (1f - depthRatio * 0.3f),
                blue = 0.6f + depthRatio * 0.3f,
                alpha = 0.8f
            )
            // Заливка под линией и сама линия
            val fillPath = Path()
            val strokePath = Path()
            // The last bin lands at xOff + w2 − step; the fill then closes at xOff + w2 on the
            // baseline.
            val step = w2 / drawBins
            fillPath.moveTo(xOff, baseYL)
            for (b in 0 until drawBins) {
                // Values are clamped to 0..1, so louder bins are flattened at plotHeight.
                val v = frame[b].coerceIn(0f, 1f)
                val screenX = b * step + xOff
                val screenY = baseYL - plotHeight * v
                if (b == 0) strokePath.moveTo(screenX, screenY)
                else strokePath.lineTo(screenX, screenY)
                fillPath.lineTo(screenX, screenY)
            }
            fillPath.lineTo(xOff + w2, baseYL)
            fillPath.close()
            // The translucent fill is drawn before the stroke so the outline stays on top.
            drawPath(
                path = fillPath,
                color = colorBase.copy(alpha = 0.35f)
            )
            drawPath(
                path = strokePath,
                color = colorBase,
                style = Stroke(width = 1.4f)
            )
        }

        // Оси: частоты, амплитуды, времени
        val tickFreq = intArrayOf(0, 1000, 2000, maxHz)
        val tickAmp = floatArrayOf(0f, 0.5f, 1f)
        // This is the time span of the snapshot in seconds, used only for the far-edge time label.
        val tickTimeSec = snapshot.durationMs / 1000f
        // These ticks are depth ratios, so 0.5 marks the middle of the depth axis.
        val tickTime = floatArrayOf(0f, 0.5f, 1f)

        val gridColor = Color(0xFF3A506B).copy(alpha = 0.65f)
        val axisColor = Color(0xFF9CC0FF)

        // Линии частот (на оси X)
        for (f in tickFreq) {
            // For example, 1000 Hz maps to a ratio of 1000/3000 ≈ 0.33 across the axis.
            val fr = (f.toFloat() / maxHz).coerceIn(0f, 1f)
            val p1 = project(fr, 0f, 0f)
            val p2 = project(fr, 0f, 1f)
            drawLine(
                color = gridColor,
                start = p1,
                end = p2,
                strokeWidth = 1f
            )
        }
        // Линии времени (на оси Z) — глубина
        for (t in tickTime) {
            val p1 = project(0f, 0f, t)
            val p2 = project(1f, 0f, t)
            drawLine(
                color = gridColor,
                start = p1,
                end = p2,
                strokeWidth = 1f
            )
        }
        // Линии амплитуд (на оси Y)
        for (a in tickAmp) {
            // Amplitude grid lines lie on the back plane (depth 1), behind all the frames.
            val p1 = project(0f, a, 1f)
            val p2 = project(1f, a, 1f)
            drawLine(
                color = gridColor,
                start = p1,
                end = p2,
                strokeWidth = 0.8f
            )
        }
        // Главные оси
        drawLine(
            color = axisColor,
            start = project(0f, 0f, 0f),
            end = project(1f, 0f, 0f),
            strokeWidth = 1.6f
        )
        drawLine(
            color = axisColor,
            start = project(0f, 0f, 0f),
            end = project(0f, 0f, 1f),
            strokeWidth = 1.6f
        )
        drawLine(
            color = axisColor,
            start = project(0f, 0f, 1f),
            end = project(0f, 1f, 1f),
            strokeWidth = 1.6f
        )

        // Текстовые подписи
        val canvas = drawContext.canvas
        // Text goes through the native android.graphics canvas, so it needs a platform Paint,
        // which is created again on each draw.
        val paint = Paint().apply {
            color = android.graphics.Color.parseColor("#9CC0FF")
            textSize = 22f
            isAntiAlias = true
        }
        // Paint(paint) copies the colour and anti-aliasing, and only the text size changes.
        val small = Paint(paint).apply { textSize = 18f }

        for (f in tickFreq) {
            val fr = (f.toFloat() / maxHz).coerceIn(0f, 1f)
            val p = project(fr, 0f, 0f)
            canvas.nativeCanvas.drawText("$f", p.x - 8f, p.y + 16f, small)
        }
        // Единица частоты справа
        val topRight = project(1f, 0f, 0f)
        // The unit label is right-aligned to the end of the front axis, but never starts left of 4
        // px.
        val freqLabelWidth = paint.measureText(axisFreqLabel)
        canvas.nativeCanvas.drawText(
            axisFreqLabel,
            (topRight.x - freqLabelWidth).coerceAtLeast(4f),
            topRight.y + 34f,
            paint
        )

        for (i in tickAmp.indices) {
            val a = tickAmp[i]
            val p = project(0f, a, 1f)
            // String.format uses the default locale, so the decimal separator can be a comma.
            canvas.nativeCanvas.drawText(String.format("%.1f", a), p.x - 30f, p.y + 6f, small)
        }
        val ampTop = project(0f, 1f, 1f)
        canvas.nativeCanvas.drawText(
            axisAmpLabel,
            (ampTop.x - 4f).coerceAtLeast(4f),
            (ampTop.y - 6f).coerceAtLeast(20f),
            paint
        )

        // Time labels are skipped when the duration is zero or negative; the far label is negative
        // because deeper frames are older.
        if (tickTimeSec > 0f) {
            val timeNow = project(0f, 0f, 0f)
            canvas.nativeCanvas.drawText("0 \u0441", timeNow.x - 26f, timeNow.y + 16f, small)
            val timeFar = project(0f, 0f, 1f)
            canvas.nativeCanvas.drawText(
                "-${String.format("%.1f", tickTimeSec)} \u0441",
                timeFar.x - 50f,
                timeFar.y + 6f,
                small
            )
        }
        // The time axis title is drawn whether or not the duration labels appear, clamped to stay
        // inside the top-left area.
        val timeBase = project(0f, 0f, 1f)
        canvas.nativeCanvas.drawText(
            axisTimeLabel,
            (timeBase.x - 70f).coerceAtLeast(4f),
            (timeBase.y - 6f).coerceAtLeast(20f),
            paint
        )

        // Линия основания под 3D-областью
        drawLine(
            color = Color(0xFF3A506B),
            start = Offset(0f, baseY + 2f),
            end = Offset(w, baseY + 2f),
            strokeWidth = 1f
        )
    }
}

// Делитель не меньше 1, чтобы при одном кадре не делить на ноль
private fun max1(v: Int): Float = if (v < 1) 1f else v.toFloat()
