// Stand-in for ML Kit's InputImage: ML Kit's decoder is native Android code that cannot run on a
// JVM, so here a frame keeps only its luminance, turned upright, for ZXing to read.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(
    val luminance: ByteArray,
    val width: Int,
    val height: Int,
) {
    companion object {
        /** Copies the Y plane of [mediaImage], rotated by [rotationDegrees] clockwise. */
        @JvmStatic
        fun fromMediaImage(mediaImage: Image, rotationDegrees: Int): InputImage {
            val w = mediaImage.width
            val h = mediaImage.height
            val plane = mediaImage.planes[0]
            val buffer = plane.buffer
            val rowStride = plane.rowStride
            val pixelStride = plane.pixelStride
            val out = ByteArray(w * h)
            for (y in 0 until h) for (x in 0 until w) {
                out[when (rotationDegrees) {
                    90 -> x * h + (h - 1 - y)
                    180 -> (h - 1 - y) * w + (w - 1 - x)
                    270 -> (w - 1 - x) * h + y
                    else -> y * w + x
                }] = buffer.get(y * rowStride + x * pixelStride)
            }
            return if (rotationDegrees % 180 == 0) InputImage(out, w, h) else InputImage(out, h, w)
        }
    }
}
