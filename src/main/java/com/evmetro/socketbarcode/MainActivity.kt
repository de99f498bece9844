/*
 * Hosts the app's Compose UI and installs a process-wide crash logger before building it. The
 * logger writes the latest uncaught exception's stack trace to a file, then passes the exception
 * on to whatever handler was installed before it.
 */
package com.evmetro.socketbarcode

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.evmetro.socketbarcode.ui.App
import java.io.File
import java.util.Date

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        installCrashLogger()

        enableEdgeToEdge()
        setContent {
            App()
        }
    }

    /** Captura cualquier excepción no atrapada y la guarda en
     *  Android/data/<paquete>/files/last_crash.txt. */
    private fun installCrashLogger() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val file = File(getExternalFilesDir(null), "last_crash.txt")
                // writeText overwrites the file, so only the most recent crash is kept; any write
                // failure is swallowed so the previous handler below still runs.
                file.writeText(
                    "Fecha: ${Date()}\n\n" +
                        Log.getStackTraceString(throwable)
                )
            } catch (_: Exception) {
            }
            previous?.uncaughtException(thread, throwable)
        }
    }
}
