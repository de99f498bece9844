/*
 * Defines the app's three-screen navigation graph, which starts on the connection screen. The
 * connection screen either opens the scan screen, passing the IP, port and quantity flag inside
 * the route path, or opens the QR screen. The QR screen returns a scanned IP and port by writing
 * them into the connection entry's saved state before popping. The connection route then hands
 * them to its view model.
 */
package com.evmetro.socketbarcode.navigation

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.evmetro.socketbarcode.ui.connection.ConnectionScreen
import com.evmetro.socketbarcode.ui.connection.ConnectionViewModel
import com.evmetro.socketbarcode.ui.qrconnect.QrConnectScreen
import com.evmetro.socketbarcode.ui.scan.ScanScreen

@Composable
fun AppNavHost() {
    val nav = rememberNavController()
    NavHost(navController = nav, startDestination = "connection") {
        composable("connection") {
            // The view model belongs to the connection back-stack entry, so it survives a trip to
            // the QR screen and back to receive the result.
            val vm: ConnectionViewModel = viewModel()
            ConnectionScreen(
                model = vm,
                onStart = { ip, port, qtyEnabled ->
                    nav.navigate("scan/$ip/$port/$qtyEnabled")
                },
                onScanQr = { nav.navigate("qr") }
            )

            // Consume any pending QR result posted from QrConnectScreen.
            val pendingResult = nav.currentBackStackEntry?.savedStateHandle
            if (pendingResult != null) {
                val qrIp = pendingResult.get<String>("pairedIp")
                val qrPort = pendingResult.get<String>("pairedPort")
                // Both keys must be present. If only one is set, nothing is applied and that key
                // stays stored.
                if (qrIp != null && qrPort != null) {
                    vm.onQrResult(qrIp, qrPort)
                    // The keys are removed after use so later recompositions do not apply the same
                    // QR result again.
                    pendingResult.remove<String>("pairedIp")
                    pendingResult.remove<String>("pairedPort")
                }
            }
        }
        composable("qr") {
            QrConnectScreen(
                onResult = { ip, port ->
                    // Store result on the previous back-stack entry so the
                    // ConnectionScreen picks it up when this route pops.
                    val prev = nav.previousBackStackEntry
                    if (prev != null) {
                        // If there is no previous entry, the result is dropped, but the route
                        // still pops.
                        prev.savedStateHandle["pairedIp"] = ip
                        prev.savedStateHandle["pairedPort"] = port
                    }
                    nav.popBackStack()
                },
                onBack = { nav.popBackStack() }
            )
        }
        composable(
            "scan/{ip}/{port}/{qty}",
            arguments = listOf(
                navArgument("ip") { type = NavType.StringType },
                navArgument("port") { type = NavType.StringType },
                navArgument("qty") { type = NavType.BoolType }
            )
        ) { backStackEntry ->
            val ip = backStackEntry.arguments!!.getString("ip")!!
            // The port travels as text and is parsed here, so onStart must supply a numeric port.
            val port = backStackEntry.arguments!!.getString("port")!!.toInt()
            val qtyEnabled = backStackEntry.arguments!!.getBoolean("qty")
            ScanScreen(
                ip = ip,
                port = port,
                sendQuantity = qtyEnabled,
                onBack = { nav.popBackStack() }
            )
        }
    }
}
