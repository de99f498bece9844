/*
 * Renders a connection settings form whose values all come from ConnectionViewModel state flows
 * and whose edits go straight back to the model's handlers. Changes then flow back through
 * recomposition. The test button asks the model to check the connection and shows its testing flag
 * and result message. The start button checks the model's values, saves them, and then passes the
 * trimmed IP, port and quantity flag to the caller. QR setup is handed to the caller through
 * onScanQr.
 */
package com.evmetro.socketbarcode.ui.connection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState

/**
 * Pantalla de configuración de la conexión.
 */
@Composable
fun ConnectionScreen(
    model: ConnectionViewModel = viewModel(),
    onStart: (ip: String, port: String, sendQuantity: Boolean) -> Unit,
    onScanQr: () -> Unit,
) {
    // Each collectAsState subscribes to one model flow and recomposes on every emission, so the
    // screen keeps no local copy of the form.
    val ip by model.ip.collectAsState()
    val port by model.port.collectAsState()
    val sendQty by model.sendQuantity.collectAsState()
    val testing by model.testing.collectAsState()
    val testResult by model.testResult.collectAsState()
    val snackbar = remember { SnackbarHostState() }

    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Bienvenido a Acme Escáner",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(24.dp))
            // Every keystroke goes to onIp untrimmed; trimming happens only when Start is pressed.
            OutlinedTextField(
                value = ip,
                onValueChange = model::onIp,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("IP del servidor (ej. 192.168.0.100)") },
                singleLine = true,
            )
            Spacer(Modifier.height(12.dp))
            // KeyboardType.Number only asks for a numeric keyboard and doesn't filter the text, so
            // pasted or typed non-digits still reach onPort.
            OutlinedTextField(
                value = port,
                onValueChange = model::onPort,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Puerto") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = sendQty, onCheckedChange = model::onSendQuantity)
                Text("Enviar cantidad")
            }
            // The screen only forwards the click; scanning and applying the QR result happen
            // outside this composable.
            TextButton(onClick = onScanQr) { Text("Configurar por QR") }

            Spacer(Modifier.height(8.dp))
            // Disabling while testing is true stops a second test from starting before the model
            // clears the flag.
            OutlinedButton(
                onClick = { model.testConnection() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !testing,
            ) {
                // The button's content swaps between a spinner with a label and a plain label,
                // depending on testing.
                if (testing) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("Probando…")
                } else {
                    Text("Probar conexión")
                }
            }
            // A null result hides both the spacer and the message.
            testResult?.let { msg ->
                Spacer(Modifier.height(8.dp))
                // Success is judged only by a leading check mark: a message starting with it is
                // drawn in the primary color, and any other message in the error color.
                val ok = msg.startsWith("✓")
                Text(
                    msg,
                    color = if (ok) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.error,
                )
            }

            Spacer(Modifier.height(16.dp))
            // If isValid is false, the click does nothing and shows no message. Otherwise persist
            // runs before onStart. The trimmed IP and port go only to onStart; the model's values
            // are not changed here.
            Button(
                onClick = { if (model.isValid()) { model.persist(); onStart(ip.trim(), port.trim(), sendQty) } },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Iniciar") }
            Spacer(Modifier.height(8.dp))
            // The fields empty through the collected flows once the model's clear updates them.
            OutlinedButton(
                onClick = { model.clear() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Limpiar") }
        }
    }
}
