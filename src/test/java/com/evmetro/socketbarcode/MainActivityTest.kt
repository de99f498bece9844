/*
 * Checks what a fresh start shows when no connection settings are saved: the welcome text, two
 * empty fields and the switch off.
 */
package com.evmetro.socketbarcode

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start here: launches MainActivity, which shows the connection screen. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The rule launches MainActivity before each test and closes it afterwards.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsTheConnectionScreenWithEmptySettings() {
        rule.onNodeWithText("Bienvenido a Acme Escáner").assertExists()
        val fields = rule.onAllNodes(hasSetTextAction())
        // Fields come in screen order, and each node's text is its label followed by its empty
        // input.
        fields[0].assertTextEquals("IP del servidor (ej. 192.168.0.100)", "")
        fields[1].assertTextEquals("Puerto", "")
        rule.onNode(isToggleable()).assertIsOff()
    }
}
