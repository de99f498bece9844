/*
 * Holds one TCP connection to a host and writes barcode lines to it, publishing progress through
 * the state flow. connect must succeed before send can write anything, and close releases the
 * socket and stream. Both suspend calls run on the IO dispatcher and report failure as an Error
 * state plus a false result instead of throwing.
 */
package com.evmetro.socketbarcode.network

import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class BarcodeSocketClient {
    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    private var socket: Socket? = null
    private var output: OutputStream? = null

    /**
     * timeoutMs bounds only the TCP handshake; any exception becomes Error with its message and a
     * false return.
     */
    suspend fun connect(ip: String, port: Int, timeoutMs: Int = 4000): Boolean =
        withContext(Dispatchers.IO) {
            // Drops any earlier socket first so only one connection is held; close() would
            // otherwise overwrite Connecting with Idle.
            close()
            _state.value = ConnectionState.Connecting
            try {
                val s = Socket()
                s.connect(InetSocketAddress(ip, port), timeoutMs)
                // The fields are set only after the handshake succeeds, so a failed attempt leaves
                // both null and send fails with no connection.
                socket = s
                output = s.getOutputStream()
                _state.value = ConnectionState.Connected
                true
            } catch (e: Exception) {
                _state.value = ConnectionState.Error(e.message ?: "Error de conexión")
                false
            }
        }

    suspend fun send(code: String, quantity: String?): Boolean = withContext(Dispatchers.IO) {
        try {
            val s = socket ?: throw IllegalStateException("No hay conexión")
            if (s.isClosed || !s.isConnected) throw IllegalStateException("Conexión cerrada")
            // Example: code 123 with quantity 5 writes "123 - 5\n", while a null or blank quantity
            // writes "123\n".
            val line = if (!quantity.isNullOrBlank()) "$code - $quantity\n" else "$code\n"
            output?.write(line.toByteArray(Charsets.UTF_8))
            output?.flush()
            true
        } catch (e: Exception) {
            _state.value = ConnectionState.Error(e.message ?: "Error al enviar")
            false
        }
    }

    fun close() {
        try { output?.close() } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
        output = null
        socket = null
        // An Error is kept after closing so its message stays visible; only the next connect
        // replaces it with Connecting.
        if (_state.value !is ConnectionState.Error) {
            _state.value = ConnectionState.Idle
        }
    }
}
