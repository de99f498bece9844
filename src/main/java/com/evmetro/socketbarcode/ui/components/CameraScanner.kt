package com.evmetro.socketbarcode.ui.components

import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.evmetro.socketbarcode.scanner.BarcodeAnalyzer
import java.util.concurrent.Executors

/**
 * Vista previa de la cámara trasera que lee códigos con [BarcodeAnalyzer].
 * Cada código llega a [onCodeScanned] solo mientras [enabled] es true.
 */
@Composable
fun CameraScanner(
    modifier: Modifier = Modifier,
    enabled: Boolean,
    onCodeScanned: (String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read through State, so the analyzer built once sees the latest values.
    val isEnabled by rememberUpdatedState(enabled)
    val onCode by rememberUpdatedState(onCodeScanned)
    val previewView = remember { PreviewView(context) }
    val analyzer = remember { BarcodeAnalyzer { code -> if (isEnabled) onCode(code) } }

    // Each time reading is enabled, a new cycle starts and the next code is taken.
    LaunchedEffect(enabled) { if (enabled) analyzer.reset() }

    // Declared before the camera effect, so it is disposed after the analyzer is cleared.
    DisposableEffect(analyzer) { onDispose { analyzer.close() } }

    DisposableEffect(lifecycleOwner) {
        val executor = Executors.newSingleThreadExecutor()
        val main = ContextCompat.getMainExecutor(context)
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(previewView.surfaceProvider)
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        analysis.setAnalyzer(executor, analyzer)
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            try {
                future.get().bindToLifecycle(
                    lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis,
                )
            } catch (e: Exception) {
                Log.e("CameraScanner", "bind", e)
            }
        }, main)
        onDispose {
            analysis.clearAnalyzer()
            executor.shutdown()
            // Queued after the bind above, so a bind still pending is undone too.
            future.addListener({
                try {
                    future.get().unbind(preview, analysis)
                } catch (_: Exception) {
                }
            }, main)
        }
    }

    AndroidView(factory = { previewView }, modifier = modifier)
}
