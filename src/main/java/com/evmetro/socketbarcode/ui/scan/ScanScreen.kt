/*
 * Compose screen that connects the view model to ip:port when it first appears, then switches
 * between a camera scanner and an entry form. The top bar's text and color follow `ui.connection`.
 * The scanner shows only while the model reports scanning and camera permission is granted. Each
 * decoded code gives feedback, goes to the model with the typed quantity (or null when
 * `sendQuantity` is off), and clears the quantity. Otherwise the form shows the optional quantity
 * field, the last sent value and a button that checks input and permission before starting a scan.
 */
package com.evmetro.socketbarcode.ui.scan

import android.Manifest
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.evmetro.socketbarcode.network.ConnectionState
import com.evmetro.socketbarcode.ui.components.CameraScanner
import com.evmetro.socketbarcode.util.scanFeedback

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun ScanScreen(
    ip: String,
    port: Int,
    sendQuantity: Boolean,
    model: ScanViewModel = viewModel(),
    onBack: () -> Unit
) {
    val ui by model.ui.collectAsState()
    val ctx = LocalContext.current

    // Keyed on Unit, so it runs once while the screen stays composed; recompositions, or new
    // `ip`/`port` values passed later, do not reconnect.
    LaunchedEffect(Unit) { model.connect(ip, port) }

    // Plain `remember` keeps the typed quantity across recompositions but not across a
    // configuration change.
    var quantity by remember { mutableStateOf("") }
    val cam = rememberPermissionState(Manifest.permission.CAMERA)

    Scaffold(topBar = {
        val (text, color) = when (val c = ui.connection) {
            is ConnectionState.Connected  -> "Conectado a $ip:$port" to MaterialTheme.colorScheme.primary
            is ConnectionState.Connecting -> "Conectando\u2026"      to MaterialTheme.colorScheme.secondary
            is ConnectionState.Error      -> "Error: ${c.message}"   to MaterialTheme.colorScheme.error
            else                          -> "Inactivo"              to MaterialTheme.colorScheme.secondary
        }
        TopAppBar(
            title = { Text(text) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = color)
        )
    }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp)) {
            // Both conditions must hold, so if permission is missing while `ui.scanning` is true,
            // the form shows instead of the camera.
            if (ui.scanning && cam.status.isGranted) {
                CameraScanner(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    enabled = ui.scanning,
                    onCodeScanned = { code ->
                        scanFeedback(ctx)
                        model.onCodeScanned(code, if (sendQuantity) quantity else null)
                        quantity = ""
                    }
                )
            } else {
                // The quantity field exists only in quantity mode; otherwise the scan callback
                // always sends null.
                if (sendQuantity) {
                    OutlinedTextField(
                        value = quantity,
                        onValueChange = { quantity = it.filter { ch -> ch.isDigit() } },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Cantidad") }
                    )
                    Spacer(Modifier.height(12.dp))
                }
                ui.lastSent?.let { Text("Último enviado: $it"); Spacer(Modifier.height(12.dp)) }
                // Checks run in order: a blank quantity stops first, then a missing permission
                // only triggers the request, so after granting it the user must tap again to start
                // scanning.
                Button(onClick = {
                    if (sendQuantity && quantity.isBlank())
                        Toast.makeText(ctx, "Ingrese la cantidad", Toast.LENGTH_SHORT).show()
                    else if (!cam.status.isGranted)
                        cam.launchPermissionRequest()
                    else
                        model.startScanning()
                }, modifier = Modifier.fillMaxWidth()) { Text("Escanear") }
            }
            // The back button sits outside the branch, so it shows in both scanner and form modes.
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Atrás") }
        }
    }
}
