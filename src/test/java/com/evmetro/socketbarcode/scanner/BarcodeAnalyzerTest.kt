/*
 * Feeds BarcodeAnalyzer hand-built camera frames. It checks that the analyzer passes on one code
 * per cycle until reset() starts the next cycle, and that it closes every frame it receives,
 * whether or not the frame holds a code.
 */
package com.evmetro.socketbarcode.scanner

import android.graphics.ImageFormat
import android.media.Image
import android.os.Looper
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BarcodeAnalyzerTest {
    /**
     * Counts close() calls across all frames built by frame().
     */
    private var closed = 0

    /**
     * Builds a dynamic proxy of interface T that answers each call by method name alone and
     * ignores the arguments.
     */
    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

    /** A landscape YUV frame, as a phone held upright hands it in: padded rows, rotated 90°. */
    private fun frame(text: String?): ImageProxy {
        val width = 160
        val height = 120
        // Each row carries 16 extra bytes, so reading pixels by width instead of row stride would
        // shift every row.
        val stride = width + 16
        val luma = ByteArray(stride * height) { -1 }
        if (text != null) {
            // The QR matrix is 120 by 120 and is drawn dark from column 20 to 139, which leaves 20
            // white columns on each side of the 160-wide row.
            val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height)
            for (y in 0 until height) for (x in 0 until height) if (qr[x, y]) luma[y * stride + x + 20] = 0
        }
        val plane = object : Image.Plane() {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luma)
        }
        val image = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = width
            override fun getHeight() = height
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = arrayOf<Plane>(plane)
            override fun close() {}
        }
        // Only getRotationDegrees is answered, with 90; every other method gets null.
        val info = proxy<ImageInfo> { if (it == "getRotationDegrees") 90 else null }
        return proxy<ImageProxy> {
            when (it) {
                "getImage" -> image
                "getImageInfo" -> info
                "close" -> closed++
                else -> null
            }
        }
    }

    @Test
    fun emitsOneCodePerCycleAndClosesEveryFrame() {
        val codes = mutableListOf<String>()
        val analyzer = BarcodeAnalyzer { codes += it }
        fun analyze(text: String?) {
            analyzer.analyze(frame(text))
            // The main looper is drained after each frame, so work queued on it has run before
            // codes is checked.
            shadowOf(Looper.getMainLooper()).idle()
        }

        analyze(null)
        analyze("PEDIDO-001")
        analyze("PEDIDO-002")
        // The empty frame emits nothing, and the second code is dropped because this cycle has
        // already emitted one.
        assertEquals(listOf("PEDIDO-001"), codes)

        analyzer.reset()
        analyze("PEDIDO-002")
        assertEquals(listOf("PEDIDO-001", "PEDIDO-002"), codes)
        // Four frames were analyzed and each was closed once, including the empty frame and the
        // dropped one.
        assertEquals(4, closed)
    }
}
