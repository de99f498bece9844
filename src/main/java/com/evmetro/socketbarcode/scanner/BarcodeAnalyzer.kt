/*
 * Feeds CameraX frames to an ML Kit barcode scanner and passes the first non-empty raw value to
 * onResult. The done flag then makes later frames close at once until reset is called. Each frame
 * is closed: immediately when skipped, when the scan task completes, or in the catch after an
 * exception.
 */
package com.evmetro.socketbarcode.scanner

import android.util.Log
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

/**
 * Analizador de cámara con ML Kit. Solo emite un código por ciclo (evita duplicados).
 */
class BarcodeAnalyzer(
    formats: Int = Barcode.FORMAT_ALL_FORMATS,
    private val onResult: (String) -> Unit
) : ImageAnalysis.Analyzer {
    private val scanner: BarcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder().setBarcodeFormats(formats).build()
    )

    /**
     * Volatile because analyze, the success listener and reset may run on different threads.
     */
    @Volatile
    private var done = false

    @ExperimentalGetImage
    override fun analyze(imageProxy: ImageProxy) {
        try {
            val mediaImage = imageProxy.image
            // A skipped frame must still be closed, or CameraX stops delivering new frames.
            if (mediaImage == null || done) {
                imageProxy.close()
                return
            }
            val input = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
            scanner.process(input)
                .addOnSuccessListener { codes ->
                    val raw = codes.firstOrNull()?.rawValue
                    // Rechecked because several frames can be in flight, so only the first
                    // successful one reaches onResult; only the first barcode in a frame is
                    // considered.
                    if (!raw.isNullOrEmpty() && !done) {
                        done = true
                        try {
                            // A failing callback is logged and swallowed, and done stays true.
                            onResult(raw)
                        } catch (e: Exception) {
                            Log.e("BarcodeAnalyzer", "onResult", e)
                        }
                    }
                }
                .addOnFailureListener { e ->
                    Log.e("BarcodeAnalyzer", "process", e)
                }
                .addOnCompleteListener {
                    try {
                        // Closing only on completion keeps the image valid while ML Kit reads it.
                        imageProxy.close()
                    } catch (_: Exception) {
                    }
                }
        } catch (e: Exception) {
            Log.e("BarcodeAnalyzer", "analyze", e)
            try {
                imageProxy.close()
            } catch (_: Exception) {
            }
        }
    }

    fun reset() {
        // Lets the next decoded frame call onResult again.
        done = false
    }

    /** Releases the ML Kit scanner once no more frames are analyzed. */
    fun close() {
        scanner.close()
    }
}
