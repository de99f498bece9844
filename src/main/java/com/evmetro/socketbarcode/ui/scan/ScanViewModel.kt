package com.evmetro.socketbarcode.ui.scan

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evmetro.socketbarcode.network.BarcodeSocketClient
import com.evmetro.socketbarcode.network.ConnectionState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Estado de la pantalla de escaneo. */
data class ScanUiState(
    val connection: ConnectionState = ConnectionState.Idle,
    val scanning: Boolean = false,
    val lastSent: String? = null,
)

class ScanViewModel : ViewModel() {

    private val client = BarcodeSocketClient()

    private val _ui = MutableStateFlow(ScanUiState())
    val ui: StateFlow<ScanUiState> = _ui

    init {
        viewModelScope.launch {
            client.state.collect { s -> _ui.update { it.copy(connection = s) } }
        }
    }

    fun connect(ip: String, port: Int): Job = viewModelScope.launch { client.connect(ip, port) }

    fun startScanning() { _ui.update { it.copy(scanning = true) } }

    /** Termina el escaneo y envía el código; [ScanUiState.lastSent] cambia solo si se envió. */
    fun onCodeScanned(code: String, quantity: String?): Job = viewModelScope.launch {
        _ui.update { it.copy(scanning = false) }
        if (client.send(code, quantity)) _ui.update { it.copy(lastSent = code) }
    }

    // Leaving the scan route clears this ViewModel, which ends the connection.
    override fun onCleared() { client.close() }
}
