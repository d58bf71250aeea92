/*
 * Exercises the WhiteSnakeTextInput plugin by calling its script methods through a Godot host
 * built on a Robolectric activity, then reading the AlertDialog it shows and the signals it
 * records. open() must run before anything touches dialog or field, because both are lateinit and
 * always point at the newest dialog. idle() drains the main looper so that posted dialog work
 * runs. Tests compare godot.signals against exact lists, so any extra, missing or repeated
 * emission fails.
 */
package com.ixleto.whitesnake.textinput

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import org.godotengine.godot.Godot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WhiteSnakeTextInputTest {
    /**
     * Built from a set-up activity so that the plugin sees a non-null activity; the plugin itself
     * is loaded from the test manifest's meta-data.
     */
    private val godot = Godot(Robolectric.buildActivity(Activity::class.java).setup().get())
    private lateinit var dialog: AlertDialog
    private lateinit var field: EditText

    private fun call(method: String, vararg args: Any?) = godot.call("WhiteSnakeTextInput", method, *args)

    /**
     * showTextInput must return true before the dialog exists; after idle() the newest dialog is
     * taken, and its view is a FrameLayout whose first child is the input field.
     */
    private fun open(id: Int, maxLength: Int = 10, confirm: String = "OK", cancel: String = "Back") {
        assertEquals(true, call("showTextInput", id, "start", "Name", maxLength, confirm, cancel))
        idle()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        field = (shadowOf(dialog).view as FrameLayout).getChildAt(0) as EditText
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Sends a key down, then a key up.
     */
    private fun press(keyCode: Int) {
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        // Checked between the two events, so the test fails if the key down alone closes the
        // dialog.
        assertTrue(dialog.isShowing) // only the release acts
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    private fun completed(id: Int, submitted: Boolean, text: String) = listOf("text_input_completed", id, submitted, text)

    @Test
    fun hostLoadsPluginFromManifest() {
        val plugin = godot.plugins.getValue("WhiteSnakeTextInput")
        assertTrue(plugin is WhiteSnakeTextInput)
        assertEquals(
            listOf("text_input_preview", "text_input_completed"),
            plugin.getPluginSignals().map { it.name },
        )
        assertEquals(true, call("isAvailable"))
    }

    @Test
    fun withoutActivityNothingOpens() {
        // An application context is not an Activity, so this host has a null activity.
        val headless = Godot(RuntimeEnvironment.getApplication())
        assertEquals(false, headless.call("WhiteSnakeTextInput", "isAvailable"))
        assertEquals(false, headless.call("WhiteSnakeTextInput", "showTextInput", 1, "", "", 5, "", ""))
    }

    @Test
    fun showOpensDialogAndCutsAtMaxLength() {
        open(1, maxLength = 3)
        assertTrue(dialog.isShowing)
        assertEquals("Name", shadowOf(dialog).title)
        assertEquals("Name", field.hint)
        assertEquals("start", field.text.toString())
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        field.setText("abcdef")
        assertEquals("abc", field.text.toString())

        open(2, maxLength = 0, confirm = " ", cancel = "")
        // A blank confirm label and an empty cancel label are replaced by the labels asserted
        // here.
        assertEquals("搜索", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        // With maxLength 0, one character is still kept, so "xy" is cut to "x".
        field.setText("xy")
        assertEquals("x", field.text.toString())
    }

    @Test
    fun typingEmitsPreview() {
        open(4)
        field.setText("hi")
        assertEquals(listOf(listOf("text_input_preview", 4, "hi")), godot.signals)
    }

    /** Each action, on a fresh session with typed text, completes it once and closes its dialog. */
    private fun assertEachCompletes(submitted: Boolean, text: String, vararg actions: () -> Unit) =
        actions.forEachIndexed { id, action ->
            open(id)
            field.setText("typed")
            // Drops the preview signal that setText emitted, so that only the completion is left
            // to compare.
            godot.signals.clear()
            action()
            // A second close after the action must not emit another completion; this is what
            // checks "once".
            dialog.cancel()
            idle()
            // Session ids are the action indexes 0, 1, 2, and so on; text is the typed text on
            // submit and the initial "start" on cancel.
            assertEquals(listOf(completed(id, submitted, text)), godot.signals)
            assertFalse(dialog.isShowing)
        }

    @Test
    fun submitEmitsTypedTextOnce() = assertEachCompletes(
        true,
        "typed",
        { dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick() },
        { field.onEditorAction(EditorInfo.IME_ACTION_SEARCH) },
        { field.onEditorAction(EditorInfo.IME_ACTION_DONE) },
    )

    @Test
    fun playerCancelEmitsInitialTextOnce() = assertEachCompletes(
        false,
        "start",
        { dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick() },
        { press(KeyEvent.KEYCODE_BACK) },
        { press(KeyEvent.KEYCODE_BUTTON_B) },
        { dialog.cancel(); idle() },
    )

    @Test
    fun cancelTextInputOnlyCancelsItsSession() {
        open(5)
        // Id 6 matches no open session, so nothing is emitted and the dialog stays open.
        call("cancelTextInput", 6)
        assertTrue(dialog.isShowing)
        call("cancelTextInput", 5)
        assertEquals(listOf(completed(5, false, "start")), godot.signals)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun newSessionCancelsOpenOne() {
        open(1)
        val oldField = field
        open(2)
        // Editing the replaced field emits no preview, so only session 1's cancel completion is
        // recorded.
        oldField.setText("late")
        assertEquals(listOf(completed(1, false, "start")), godot.signals)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun pauseCancelsAndDestroyClosesSilently() {
        open(1)
        godot.onPause()
        assertEquals(listOf(completed(1, false, "start")), godot.signals)
        open(2)
        godot.onDestroy()
        assertFalse(dialog.isShowing)
        // Destroy adds nothing to the single completion from the pause, while its dialog still
        // closes.
        assertEquals(1, godot.signals.size)
    }
}
