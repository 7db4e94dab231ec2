/*
 * Renders a spectrogram snapshot as a grid of coloured cells inside a padded plot area, with
 * frequency and time axes, a colour legend and a rectangle the user can drag out. When a drag
 * ends, its pixel positions are turned into fractions of the plot area and reported through
 * onSelectionChange. The caller's stored selection is mapped back from fractions to pixels for
 * drawing, while a drag in progress is drawn straight from its pixel offsets. Cell intensities
 * pass through a log stretch and then colorFor, which blends between fixed colour stops with
 * lerpColor; the legend uses the same colorFor, so the two always match.
 */
package com.galtatia.dronedetector.ui

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.galtatia.dronedetector.R
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/**
 * Keeps no lasting selection of its own: a finished drag or a double-tap only reports through
 * onSelectionChange, and once the drag state is cleared the rectangle drawn comes from the
 * selection parameter.
 */
@Composable
fun SpectrogramView(
    snapshot: SpectrogramSnapshot,
    selection: SpecSelection?,
    onSelectionChange: (SpecSelection?) -> Unit,
    modifier: Modifier = Modifier
) {
    // Pixel positions of the drag in progress; as Compose state, each pointer move triggers a
    // redraw of the live rectangle, and both are null when no drag is active.
    var dragStart by remember { mutableStateOf<Offset?>(null) }
    var dragCurrent by remember { mutableStateOf<Offset?>(null) }
    // Last measured size of the Box, read when a drag ends to turn pixels into plot fractions; it
    // stays IntSize.Zero until the first layout.
    var sizePx by remember { mutableStateOf(IntSize.Zero) }

    val axisX = stringResource(R.string.axis_time_s)
    val axisY = stringResource(R.string.axis_freq_hz)
    val labelLow = stringResource(R.string.axis_low)
    val labelHigh = stringResource(R.string.axis_high)
    val labelScale = stringResource(R.string.axis_intensity)

    // Pixel margins kept free for the frequency labels on the left and the time labels and legend
    // below; the gesture mapping and the drawing both subtract them, so both must use the same
    // values.
    val leftPad = 42f
    val bottomPad = 28f

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF050810))
            .onSizeChanged { sizePx = it }
            .pointerInput(Unit) {
                // Double-tap to clear selection.
                detectTapGestures(onDoubleTap = { _ -> onSelectionChange(null) })
            }
            .pointerInput(Unit) {
                // Drag to draw a rectangular selection.
                awaitEachGesture {
                    // requireUnconsumed = false lets the drag start even if another handler has
                    // already consumed the down event.
                    val down: PointerInputChange = awaitFirstDown(requireUnconsumed = false)
                    down.consume()
                    dragStart = down.position
                    dragCurrent = down.position
                    // drag returns once the pointer lifts or the gesture is cancelled; until then
                    // each move only updates dragCurrent.
                    drag(down.id) { change: PointerInputChange ->
                        change.consume()
                        dragCurrent = change.position
                    }
                    val s = dragStart
                    val e = dragCurrent
                    val sz = sizePx
                    // Skips reporting when the gesture ends before the first layout, because a
                    // zero size leaves no plot to map into.
                    if (s != null && e != null && sz.width > 0 && sz.height > 0) {
                        val plotW = (sz.width - leftPad).coerceAtLeast(1f)
                        val plotH = (sz.height - bottomPad).coerceAtLeast(1f)
                        // Example: a width of 442 gives plotW 400, so a touch at x 142 maps to
                        // 0.25; touches inside the left margin clamp to 0. Y is measured from the
                        // top of the plot, so 0 is its top edge.
                        val sx = ((s.x - leftPad) / plotW).coerceIn(0f, 1f)
                        val ex = ((e.x - leftPad) / plotW).coerceIn(0f, 1f)
                        val sy = (s.y / plotH).coerceIn(0f, 1f)
                        val ey = (e.y / plotH).coerceIn(0f, 1f)
                        val sel = SpecSelection(sx, sy, ex, ey)
                        // A selection that isEmpty reports is sent as null, which clears the
                        // selection instead of storing it.
                        onSelectionChange(if (sel.isEmpty()) null else sel)
                    }
                    // Clearing the drag state hands drawing back to the selection parameter.
                    dragStart = null
                    dragCurrent = null
                }
            }
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val frames = snapshot.frames
            val numFrames = frames.size
            // With no frames or no bins nothing is drawn at all, not even the axes or the legend.
            if (numFrames == 0 || snapshot.binsPerFrame == 0) return@Canvas

            val plotW = w - leftPad
            val plotH = h - bottomPad

            // Frequency range covered by the tick labels.
            val maxHzShown = 3000.0
            // At most 192 bins are drawn, so with more bins per frame only indices 0 to 191
            // appear. Each row is plotH / drawBins tall, for example 300 / 192 = 1.5625 px.
            val drawBins = min(snapshot.binsPerFrame, 192)
            val colWidth = plotW / numFrames.toFloat()
            val rowHeight = plotH / drawBins.toFloat()

            // Render each time column.
            for (i in 0 until numFrames) {
                val frame = frames[i]
                val x = leftPad + i * colWidth
                for (b in 0 until drawBins) {
                    val v = frame[b].coerceIn(0f, 1f)
                    // The stretch keeps 0 at 0 and 1 at 1 but lifts faint values: v 0.1 gives ln
                    // 1.9 / ln 10, about 0.28.
                    val t = kotlin.math.ln(1f + 9f * v) / kotlin.math.ln(10f) // log stretch for visibility
                    // Cells under 0.02 after the stretch are not drawn and show the Box background
                    // instead.
                    if (t < 0.02f) continue
                    val color = colorFor(t)
                    // bin 0 at the BOTTOM (0 Hz baseline)
                    val y = plotH - (b + 1) * rowHeight
                    // Each rect is half a pixel larger than its cell, so neighbouring cells
                    // overlap and fractional sizes leave no seams.
                    drawRect(
                        color = color,
                        topLeft = Offset(x, y),
                        size = Size(colWidth + 0.5f, rowHeight + 0.5f)
                    )
                }
            }

            // Selection rectangle: an active drag takes precedence over the stored selection.
            val dragS = dragStart
            val dragE = dragCurrent
            if (dragS != null && dragE != null) {
                drawSelectionRect(dragS, dragE, Color(0xFF6FFFE9))
            } else if (selection != null) {
                // The stored selection is in plot fractions, so it is scaled by the plot size and
                // shifted by leftPad, which undoes the mapping applied when a drag ends.
                drawSelectionRect(
                    Offset(leftPad + selection.left * plotW, selection.top * plotH),
                    Offset(leftPad + selection.right * plotW, selection.bottom * plotH),
                    Color(0xFF6FFFE9)
                )
            }

            // Axis labels via drawContext.canvas with native Paint
            val paintText = Paint().apply {
                color = android.graphics.Color.parseColor("#B7C0D8")
                textSize = 22f
                isAntiAlias = true
            }
            val paintTick = Paint().apply {
                color = android.graphics.Color.parseColor("#7E8AA8")
                textSize = 18f
                isAntiAlias = true
            }

            // X axis title at bottom
            val xLabelW = paintText.measureText(axisX)
            // Centres the title under the plot area rather than the full width, 4 px above the
            // bottom edge.
            drawContext.canvas.nativeCanvas.drawText(axisX, leftPad + (plotW - xLabelW) / 2f, h - 4f, paintText)

            // Y axis title at left, rotated
            drawContext.canvas.nativeCanvas.save()
            // The restore below undoes this rotation, so later text is drawn upright.
            drawContext.canvas.nativeCanvas.rotate(-90f, 14f, plotH / 2f)
            val yLabelW = paintText.measureText(axisY)
            drawContext.canvas.nativeCanvas.drawText(axisY, 14f - yLabelW / 2f, 22f, paintText)
            drawContext.canvas.nativeCanvas.restore()

            // Y tick labels 0 / 1000 / 2000 / 3000
            for (hz in listOf(0, 1000, 2000, 3000)) {
                if (hz > maxHzShown) continue
                val frac = hz / maxHzShown
                // Labels are placed linearly from 0 Hz at the plot bottom to maxHzShown at the
                // top, so 2000 lands one third of plotH below the top.
                val y = plotH - frac.toFloat() * plotH
                drawContext.canvas.nativeCanvas.drawText(
                    hz.toString(),
                    leftPad - paintTick.measureText(hz.toString()) - 4f,
                    y + 6f,
                    paintTick
                )
            }

            // X tick labels: left edge ≈ -duration, right edge ≈ 0
            val durSec = (snapshot.durationMs / 1000.0)
            // Five labels at quarters of the width count back to zero at the right edge; with
            // durationMs 8000 they mark -8, -6, -4, -2 and 0 seconds. Snapshots of 0.1 s or less
            // get no time labels.
            if (durSec > 0.1) {
                val nTicks = 4
                for (i in 0..nTicks) {
                    val frac = i.toFloat() / nTicks
                    val tSec = -durSec * (1.0 - frac)
                    val x = leftPad + plotW * frac
                    val txt = "%+.1f".format(tSec)
                    drawContext.canvas.nativeCanvas.drawText(
                        txt,
                        x - paintTick.measureText(txt) / 2f,
                        plotH + 18f,
                        paintTick
                    )
                }
            }

            // Color scale legend (bottom-right)
            val legendW = 60f
            val legendH = 8f
            val legendX = w - legendW - 6f
            val legendY = plotH + 4f
            // One 1 px strip per legend pixel with t = i / 60, running from 0 to 59/60, so the
            // legend shows the cells' colour ramp from left to right.
            val legendSteps = legendW.toInt()
            for (i in 0 until legendSteps) {
                val t = i / legendW
                val c = colorFor(t)
                // Compose colours hold float channels, so each one is scaled to 0..255 for the
                // native Paint; a new Paint is built for every strip.
                drawContext.canvas.nativeCanvas.drawRect(
                    legendX + i, legendY, legendX + i + 1, legendY + legendH,
                    Paint().apply { color = android.graphics.Color.argb(255, (c.red * 255).toInt(), (c.green * 255).toInt(), (c.blue * 255).toInt()) }
                )
            }
            // Right-aligned to end 4 px left of the legend, with its baseline near the legend's
            // bottom edge.
            val scaleLabel = "$labelScale: $labelLow \u2192 $labelHigh"
            drawContext.canvas.nativeCanvas.drawText(
                scaleLabel,
                legendX - paintTick.measureText(scaleLabel) - 4f,
                legendY + legendH - 1f,
                paintTick
            )
        }
    }
}

/**
 * Orders the two corners with min and max, so a drag in any direction gives a positive size. It
 * then draws a fill at 0.18 alpha, followed by a 2 px outline in the full colour.
 */
private fun DrawScope.drawSelectionRect(a: Offset, b: Offset, color: Color) {
    val left = min(a.x, b.x)
    val right = max(a.x, b.x)
    val top = min(a.y, b.y)
    val bottom = max(a.y, b.y)
    drawRect(
        color = color.copy(alpha = 0.18f),
        topLeft = Offset(left, top),
        size = Size(right - left, bottom - top)
    )
    drawRect(
        color = color,
        topLeft = Offset(left, top),
        size = Size(right - left, bottom - top),
        style = Stroke(width = 2f)
    )
}

private fun colorFor(t: Float): Color {
    // Color map: dark navy -> blue -> teal -> yellow-green -> yellow
    val tt = t.coerceIn(0f, 1f)
    return when {
        // Four bands of width 0.25, each rescaling t to 0..1 within its band: t 0.6 falls in the
        // third band, 0.4 of the way between its stops. Any t from 0.75 up to 1 uses the last
        // band, which ends on its second stop.
        tt < 0.25f -> lerpColor(Color(0xFF000022), Color(0xFF1B3A8B), tt / 0.25f)
        tt < 0.5f -> lerpColor(Color(0xFF1B3A8B), Color(0xFF1E9E89), (tt - 0.25f) / 0.25f)
        tt < 0.75f -> lerpColor(Color(0xFF1E9E89), Color(0xFFDFE318), (tt - 0.5f) / 0.25f)
        else -> lerpColor(Color(0xFFDFE318), Color(0xFFFDE725), (tt - 0.75f) / 0.25f)
    }
}

/**
 * Blends each channel linearly and always sets full opacity; colorFor's band rescaling keeps t
 * within 0..1.
 */
private fun lerpColor(a: Color, b: Color, t: Float): Color {
    return Color(
        red = a.red + (b.red - a.red) * t,
        green = a.green + (b.green - a.green) * t,
        blue = a.blue + (b.blue - a.blue) * t,
        alpha = 1f
    )
}
