package com.quadatia.launcher3ds.model

/**
 * One point of a handwritten note stroke, in the upper screen view's pixels.
 */
data class StrokePoint(
    val x: Float = 0f,
    val y: Float = 0f
)
