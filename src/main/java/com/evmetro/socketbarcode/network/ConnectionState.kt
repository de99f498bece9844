/*
 * States a socket connection passes through, where Error carries a message for display.
 */
package com.evmetro.socketbarcode.network

sealed interface ConnectionState {
    data object Idle : ConnectionState
    data object Connecting : ConnectionState
    data object Connected : ConnectionState
    data class Error(val message: String) : ConnectionState
}
