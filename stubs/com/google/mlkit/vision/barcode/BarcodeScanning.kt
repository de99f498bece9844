// Stand-in for ML Kit's barcode scanning API: ML Kit's decoder is native Android code that cannot
// run on a JVM, so this one decodes the frame's luminance with ZXing.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

class BarcodeScannerOptions private constructor(val formats: Int) {
    class Builder {
        private var formats = Barcode.FORMAT_ALL_FORMATS

        fun setBarcodeFormats(format: Int): Builder = apply { formats = format }

        fun build() = BarcodeScannerOptions(formats)
    }
}

/** Only FORMAT_ALL_FORMATS exists here, so every format that ZXing reads is decoded. */
class BarcodeScanner internal constructor(val options: BarcodeScannerOptions) {
    private val reader = MultiFormatReader()

    /** Succeeds with the codes found (none: an empty list); fails on a decoding error. */
    fun process(image: InputImage): Task<List<Barcode>> = try {
        val source = PlanarYUVLuminanceSource(
            image.luminance, image.width, image.height, 0, 0, image.width, image.height, false,
        )
        val result = synchronized(reader) { reader.decode(BinaryBitmap(HybridBinarizer(source))) }
        Tasks.forResult(listOf(Barcode(result.text)))
    } catch (e: NotFoundException) {
        Tasks.forResult(emptyList())
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun close() = reader.reset()
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}
