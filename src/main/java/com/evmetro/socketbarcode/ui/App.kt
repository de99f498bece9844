package com.evmetro.socketbarcode.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.evmetro.socketbarcode.navigation.AppNavHost

/** Raíz de la interfaz: el tema Material 3 alrededor de la navegación. */
@Composable
fun App() {
    MaterialTheme {
        AppNavHost()
    }
}
