/*
 * Exercises the app end to end under Robolectric: tests launch MainActivity, fill the connection
 * form, move to the QR and scan screens and check the text shown. A loopback ServerSocket plays
 * the barcode server. Its backlog completes a client's connect before accept() is called, so tests
 * accept only when they must read or watch the socket. JUnit builds a new instance for each test,
 * so each test has its own server, and close() removes saved settings so none carry over.
 */
package com.evmetro.socketbarcode

import android.Manifest
import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evmetro.socketbarcode.data.ConnectionPreferences
import com.evmetro.socketbarcode.network.BarcodeSocketClient
import com.evmetro.socketbarcode.network.ConnectionState
import com.evmetro.socketbarcode.ui.scan.ScanScreen
import com.evmetro.socketbarcode.ui.scan.ScanViewModel
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Port 0 picks a free port, and the backlog holds 5 pending connections; the 10 s timeout
     * makes accept() throw instead of hanging when no client connects.
     */
    private val server = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 10_000 }
    private val port = server.localPort.toString()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        scenario?.close()
        server.close()
        // runBlocking waits for the saved settings to be cleared, so the next test starts with
        // empty fields.
        runBlocking { ConnectionPreferences(app).clear() }
    }

    private fun launch() {
        // Closing the earlier scenario first means each call is a fresh start that must read its
        // fields back from saved settings.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Bienvenido a Acme Escáner").assertExists()
    }

    /**
     * hasText also matches a text field's label, so a field is found by a label such as "Puerto".
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    private fun fill(ip: String, port: String) {
        field("IP del servidor (ej. 192.168.0.100)").performTextReplacement(ip)
        field("Puerto").performTextReplacement(port)
    }

    /**
     * Polls for up to 10 s for any node containing the text, for results that come after network
     * work.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun uncaughtExceptionIsWrittenAndHandedOn() {
        val handedOn = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Set before launch(), so the handler the app installs must record the crash and then pass
        // it here exactly once.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        try {
            launch()
            val crash = IllegalStateException("fallo de prueba")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            val text = File(app.getExternalFilesDir(null), "last_crash.txt").readText()
            assertTrue(text, text.contains("fallo de prueba"))
            assertEquals(listOf<Throwable>(crash), handedOn)
        } finally {
            // Restored in finally, so later tests in the same JVM keep the earlier handler.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun settingsAreSavedOnStartRestoredAndCleared() {
        launch()
        fill("127.0.0.1", "9a1")
        // The port field keeps only digits: "9a1" reads back as "91".
        field("Puerto").assertTextContains("91")
        // onNode requires a single match, so this is the only toggleable node on the form.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Iniciar").performClick()
        rule.onNodeWithText("Escanear").assertExists()

        // A new activity must read the saved IP, port and switch state back.
        launch()
        field("IP del servidor (ej. 192.168.0.100)").assertTextContains("127.0.0.1")
        field("Puerto").assertTextContains("91")
        rule.onNode(isToggleable()).assertIsOn()

        // After Limpiar the port field holds only its label, so its input is empty, and the next
        // relaunch finds nothing saved.
        rule.onNodeWithText("Limpiar").performClick()
        field("Puerto").assertTextContains("Puerto")
        launch()
        field("IP del servidor (ej. 192.168.0.100)").assertTextContains("IP del servidor (ej. 192.168.0.100)")
        field("Puerto").assertTextContains("Puerto")
    }

    @Test
    fun testConnectionAnswers() {
        launch()
        rule.onNodeWithText("Probar conexión").performClick()
        waitFor("Ingresa una IP y un puerto válidos")

        fill("127.0.0.1", port)
        rule.onNodeWithText("Probar conexión").performClick()
        waitFor("✓ Conexión exitosa con 127.0.0.1:$port")

        // With the server closed, the port refuses connections, so the same button reports
        // failure.
        server.close()
        rule.onNodeWithText("Probar conexión").performClick()
        waitFor("✗ No se pudo conectar")
    }

    @Test
    fun qrScreenOpensAndBackReturns() {
        launch()
        fill("10.0.0.9", "7")
        // Camera permission is not granted in this test, so the QR screen shows its text and back
        // button with no camera.
        rule.onNodeWithText("Configurar por QR").performClick()
        rule.onNodeWithText("Escanea el código QR del servidor (IP:PUERTO)").assertExists()
        rule.onNodeWithText("Atrás").performClick()
        rule.onNodeWithText("Bienvenido a Acme Escáner").assertExists()
        field("IP del servidor (ej. 192.168.0.100)").assertTextContains("10.0.0.9")
    }

    @Test
    fun startConnectsAndBackClosesTheSocket() {
        launch()
        // With empty fields, Iniciar stays on the welcome screen.
        rule.onNodeWithText("Iniciar").performClick()
        rule.onNodeWithText("Bienvenido a Acme Escáner").assertExists()

        fill("127.0.0.1", port)
        rule.onNodeWithText("Iniciar").performClick()
        waitFor("Conectado a 127.0.0.1:$port")
        val peer = server.accept().apply { soTimeout = 10_000 }

        rule.onNodeWithText("Atrás").performClick()
        rule.onNodeWithText("Bienvenido a Acme Escáner").assertExists()
        // read() gives -1 at end of stream: leaving the scan screen closed the app's side of the
        // socket.
        assertEquals(-1, peer.getInputStream().read())
    }

    @Test
    fun connectPassesThroughConnecting() = runBlocking {
        val client = BarcodeSocketClient()
        val seen = mutableListOf<ConnectionState>()
        // UNDISPATCHED on Unconfined starts collecting at once on this thread, so Idle is recorded
        // before connect() runs.
        val watcher = GlobalScope.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            client.state.collect { seen += it }
        }
        client.connect("127.0.0.1", port.toInt())
        watcher.cancel()
        client.close()
        assertEquals(listOf(ConnectionState.Idle, ConnectionState.Connecting, ConnectionState.Connected), seen)
    }

    @Test
    fun scanAsksForQuantityThenSendsCodes() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        launch()
        fill("127.0.0.1", port)
        // With the switch on, Escanear first asks for a quantity with a Toast.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Iniciar").performClick()
        waitFor("Conectado a 127.0.0.1:$port")
        rule.onNodeWithText("Escanear").performClick()
        assertEquals("Ingrese la cantidad", ShadowToast.getTextOfLatestToast())

        field("Cantidad").performTextInput("3")
        rule.onNodeWithText("Escanear").performClick()
        rule.onNodeWithText("Escanear").assertDoesNotExist()

        // No camera here: the code is handed to a scan screen's ViewModel as the camera would.
        server.accept().close()
        val vm = ScanViewModel()
        scenario!!.onActivity {
            it.setContent { ScanScreen("127.0.0.1", port.toInt(), sendQuantity = true, model = vm, onBack = {}) }
        }
        waitFor("Conectado a 127.0.0.1:$port")
        val peer = server.accept().apply { soTimeout = 10_000 }
        val lines = peer.getInputStream().bufferedReader()
        // With a quantity, the line sent is the code, " - ", then the quantity; a null quantity
        // sends the code alone.
        rule.runOnIdle { vm.onCodeScanned("ABC123", "3") }
        assertEquals("ABC123 - 3", lines.readLine())
        rule.runOnIdle { vm.onCodeScanned("XYZ", null) }
        assertEquals("XYZ", lines.readLine())
        waitFor("Último enviado: XYZ")
    }
}
