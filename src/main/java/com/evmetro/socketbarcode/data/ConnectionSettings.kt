package com.evmetro.socketbarcode.data

/** Datos de la última conexión recordada. Vacíos/por defecto en el primer arranque. */
data class ConnectionSettings(
    val ip: String = "",
    val port: String = "",
    val sendQuantity: Boolean = false,
)
