package com.galtatia.dronedetector.ui

/** Selection rectangle given by its start and end corners; left/right/top/bottom are the ordered bounds. */
data class SpecSelection(
    val xStart: Float,
    val yStart: Float,
    val xEnd: Float,
    val yEnd: Float
) {
    val left = minOf(xStart, xEnd)
    val right = maxOf(xStart, xEnd)
    val top = minOf(yStart, yEnd)
    val bottom = maxOf(yStart, yEnd)
    /**
     * True when either side is under 0.01, so a tap where start equals end counts as empty.
     */
    fun isEmpty(): Boolean = right - left < 0.01f || bottom - top < 0.01f
}
