/*
 * Holds the connection settings (IP, port, send-quantity flag) as state flows seeded from
 * ConnectionPreferences, and tracks a one-off connection test. UI edits and QR results change only
 * the in-memory flows. persist writes them to storage, and clear wipes the stored settings along
 * with the shown IP and port. testConnection validates the input, then opens and closes a
 * BarcodeSocketClient, and reports a message through testResult.
 */
package com.evmetro.socketbarcode.ui.connection

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evmetro.socketbarcode.data.ConnectionPreferences
import com.evmetro.socketbarcode.network.BarcodeSocketClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ConnectionViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = ConnectionPreferences(app)

    private val _ip = MutableStateFlow("")
    val ip: StateFlow<String> = _ip

    private val _port = MutableStateFlow("")
    val port: StateFlow<String> = _port

    private val _sendQuantity = MutableStateFlow(false)
    val sendQuantity: StateFlow<Boolean> = _sendQuantity

    private val _testing = MutableStateFlow(false)
    val testing: StateFlow<Boolean> = _testing

    private val _testResult = MutableStateFlow<String?>(null)
    val testResult: StateFlow<String?> = _testResult

    init {
        viewModelScope.launch {
            // Collects for the life of viewModelScope, so every value prefs.settings emits
            // replaces all three fields, even unsaved edits.
            prefs.settings.collect { s ->
                _ip.value = s.ip
                _port.value = s.port
                _sendQuantity.value = s.sendQuantity
            }
        }
    }

    fun onIp(v: String) { _ip.value = v }
    /**
     * Keeps only digits, so "80a0" becomes "800". The result may still be empty or out of range.
     */
    fun onPort(v: String) { _port.value = v.filter { it.isDigit() } }
    fun onSendQuantity(v: Boolean) { _sendQuantity.value = v }

    /** Resultado del escaneo de QR: rellena IP y puerto. */
    fun onQrResult(ip: String, port: String) {
        _ip.value = ip
        _port.value = port
    }

    /**
     * Trims only the saved copy, so the flows keep any spaces typed.
     */
    fun persist(): Job = viewModelScope.launch { prefs.save(_ip.value.trim(), _port.value.trim(), _sendQuantity.value) }

    /**
     * sendQuantity keeps its current value.
     */
    fun clear(): Job = viewModelScope.launch {
        prefs.clear()
        _ip.value = ""
        _port.value = ""
    }

    /**
     * Only checks that the port parses as an Int, so "0" and "99999" both pass.
     */
    fun isValid(): Boolean =
        _ip.value.isNotBlank() && _port.value.toIntOrNull() != null

    /** Prueba la conexión con el servidor configurado. */
    fun testConnection(): Job = viewModelScope.launch {
        if (!isValid()) {
            _testResult.value = "Ingresa una IP y un puerto válidos"
            return@launch
        }
        _testing.value = true
        _testResult.value = null
        val client = BarcodeSocketClient()
        // The client is closed right after connect, and only the returned Boolean picks the
        // message.
        val ok = client.connect(_ip.value.trim(), _port.value.trim().toInt())
        client.close()
        _testResult.value = if (ok)
            "✓ Conexión exitosa con ${_ip.value.trim()}:${_port.value.trim()}"
        else
            "✗ No se pudo conectar. Verifica: misma red WiFi, IP/puerto correctos y firewall del PC."
        _testing.value = false
    }

    fun clearTestResult() { _testResult.value = null }
}
