/*
 * Reads a server address from a QR code and hands it back as IP and port strings. The camera
 * permission is requested when the screen opens, and until it is granted a spacer takes the
 * camera's place, so the back button stays at the bottom. Each code from CameraScanner is split at
 * its last ':'. A code that fails the checks shows a Toast and turns reading off for two seconds,
 * which CameraScanner then treats as a new cycle.
 */
package com.evmetro.socketbarcode.ui.qrconnect

import android.Manifest
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evmetro.socketbarcode.ui.components.CameraScanner
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import kotlinx.coroutines.delay

/**
 * Lee un QR con el texto IP:PUERTO y lo entrega a [onResult].
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun QrConnectScreen(
    onResult: (ip: String, port: String) -> Unit,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    val cam = rememberPermissionState(Manifest.permission.CAMERA)
    // Keyed on Unit, so the request is made only on first composition; a later grant recomposes
    // through cam.status and brings in the camera.
    LaunchedEffect(Unit) { if (!cam.status.isGranted) cam.launchPermissionRequest() }

    // After a rejected QR, reading pauses while its Toast shows, then takes the next code.
    var reading by remember { mutableStateOf(true) }
    // While reading is false, CameraScanner is disabled; after 2000 ms it goes back to true, and
    // CameraScanner's effect on enabled then resets its analyzer so the next code is taken.
    LaunchedEffect(reading) {
        if (!reading) {
            delay(2000)
            reading = true
        }
    }

    // The Scaffold padding keeps the content clear of the system bars, which edge-to-edge draws over.
    Scaffold { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp)) {
            Text("Escanea el código QR del servidor (IP:PUERTO)")
            Spacer(Modifier.height(12.dp))
            if (cam.status.isGranted) {
                CameraScanner(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    enabled = reading,
                    onCodeScanned = { text ->
                        // The port is whatever follows the last ':', so it must be all digits.
                        val ip = text.substringBeforeLast(':', "")
                        val port = text.substringAfterLast(':', "")
                        if (ip.isNotBlank() && port.isNotEmpty() && port.all { it.isDigit() }) {
                            onResult(ip, port)
                        } else {
                            Toast.makeText(ctx, "QR no válido", Toast.LENGTH_SHORT).show()
                            reading = false
                        }
                    },
                )
            } else {
                Spacer(Modifier.weight(1f))
            }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Atrás") }
        }
    }
}
