/*
 * Shows a single-line Android text-entry dialog for a Godot game and reports the result through
 * two plugin signals. Godot calls showTextInput, which moves to the UI thread and builds the
 * dialog in showSession. Each text change emits a preview signal tagged with the session id.
 * finishSession emits the completion signal carrying either the typed text or the starting text.
 * At most one session is open at a time: the active* fields hold its state, a negative id means
 * none is open, and disposeSession resets them all.
 */
package com.ixleto.whitesnake.textinput

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

class WhiteSnakeTextInput(godot: Godot) : GodotPlugin(godot) {
    companion object {
        /**
         * Preview carries the session id and current text; completion carries the session id,
         * whether it was submitted, and the final text. javaObjectType gives the boxed Integer and
         * Boolean classes that emitSignal passes at runtime.
         */
        val PREVIEW_SIGNAL = SignalInfo("text_input_preview", Int::class.javaObjectType, String::class.java)
        private val COMPLETED_SIGNAL = SignalInfo(
            "text_input_completed",
            Int::class.javaObjectType,
            Boolean::class.javaObjectType,
            String::class.java,
        )
    }

    override fun getPluginName(): String = "WhiteSnakeTextInput"

    override fun getPluginSignals(): Set<SignalInfo> = setOf(PREVIEW_SIGNAL, COMPLETED_SIGNAL)

    /**
     * -1 means no open session. Because finishSession treats any negative id as absent, a session
     * opened with a negative id never emits completion.
     */
    private var activeSessionId = -1
    private var activeInput: EditText? = null
    private var activeWatcher: TextWatcher? = null
    private var activeDialog: AlertDialog? = null
    /**
     * Returned as the completion text when the session is cancelled.
     */
    private var activeInitialText = ""

    @UsedByGodot
    fun isAvailable(): Boolean = activity != null

    @UsedByGodot
    fun showTextInput(
        sessionId: Int,
        initialText: String,
        description: String,
        maxLength: Int,
        confirmLabel: String,
        cancelLabel: String,
    ): Boolean {
        // Returns false only when no activity is attached. True means the dialog was queued on the
        // UI thread, not that it is already on screen.
        val hostActivity = activity ?: return false
        hostActivity.runOnUiThread {
            showSession(hostActivity, sessionId, initialText, description, maxLength, confirmLabel, cancelLabel)
        }
        return true
    }

    @UsedByGodot
    fun cancelTextInput(sessionId: Int) {
        activity?.runOnUiThread {
            // A stale id for a session that was already finished or replaced is ignored.
            if (sessionId == activeSessionId) {
                finishSession(submitted = false)
            }
        }
    }

    override fun onMainPause() {
        super.onMainPause()
        // On the main thread the cancel runs at once, so it completes before pause handling
        // continues; otherwise it is posted to the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            finishSession(submitted = false)
        } else {
            activity?.runOnUiThread {
                finishSession(submitted = false)
            }
        }
    }

    override fun onMainDestroy() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Disposes without emitting completion, since the host is being torn down.
            disposeSession()
        } else {
            activity?.runOnUiThread {
                disposeSession()
            }
        }
        super.onMainDestroy()
    }

    private fun showSession(
        hostActivity: Activity,
        sessionId: Int,
        initialText: String,
        description: String,
        maxLength: Int,
        confirmLabel: String,
        cancelLabel: String,
    ) {
        // A new request while one is open cancels the old one first. Godot receives completion
        // (submitted=false, original text) for the old id before the new dialog appears.
        if (activeSessionId >= 0) {
            finishSession(submitted = false)
        }

        activeSessionId = sessionId
        activeInitialText = initialText

        val editText = EditText(hostActivity).apply {
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            hint = description
            setText(initialText)
            // Places the cursor after the initial text.
            setSelection(text.length)
            setTextColor(Color.WHITE)
            setHintTextColor(0xFF999999.toInt())
            setBackgroundColor(0xFF211C16.toInt())
            setPadding(dp(hostActivity, 18), dp(hostActivity, 12), dp(hostActivity, 18), dp(hostActivity, 12))
            // A maxLength of zero or less becomes a limit of 1, e.g. -5 → 1.
            filters = arrayOf(InputFilter.LengthFilter(maxLength.coerceAtLeast(1)))
        }
        activeInput = editText

        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                if (sessionId == activeSessionId) {
                    emitSignal(PREVIEW_SIGNAL, sessionId, s?.toString().orEmpty())
                }
            }
        }
        // Attached after setText, so the initial text produces no preview signal.
        editText.addTextChangedListener(watcher)
        activeWatcher = watcher

        val container = FrameLayout(hostActivity).apply {
            setPadding(dp(hostActivity, 24), dp(hostActivity, 8), dp(hostActivity, 24), dp(hostActivity, 8))
            addView(
                editText,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER,
                ),
            )
        }

        // Buttons get null listeners here and their real click handlers in the show listener, so a
        // tap goes through finishSession, which dismisses the dialog and emits. Blank labels fall
        // back to built-in strings.
        val dialog = AlertDialog.Builder(hostActivity)
            .setTitle(description)
            .setView(container)
            .setPositiveButton(confirmLabel.ifBlank { "搜索" }, null)
            .setNegativeButton(cancelLabel.ifBlank { "取消" }, null)
            .create()
        activeDialog = dialog

        dialog.setCanceledOnTouchOutside(false)
        // System cancellation, such as the back key on the dialog, counts as not submitted.
        dialog.setOnCancelListener {
            finishSession(submitted = false)
        }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                finishSession(submitted = true)
            }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                finishSession(submitted = false)
            }
            editText.requestFocus()
            dialog.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            )
            // Posting defers the keyboard request until the focused view has been handled by the
            // view loop.
            editText.post {
                val imm = hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
            }
        }
        // Consumes the event only when submitting. Hardware Enter submits only on key-up, so the
        // key-down returns false.
        editText.setOnEditorActionListener { _, actionId, event ->
            val shouldSubmit = actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP)
            if (shouldSubmit) {
                finishSession(submitted = true)
            }
            shouldSubmit
        }
        // Back or gamepad B cancels on key-up only; key-down is passed on.
        editText.setOnKeyListener { _, keyCode, event ->
            val shouldCancel = event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_BACK)
            if (shouldCancel) {
                finishSession(submitted = false)
            }
            shouldCancel
        }
        dialog.show()
    }

    private fun finishSession(submitted: Boolean) {
        val sessionId = activeSessionId
        if (sessionId < 0) {
            return
        }
        // Text is read before disposeSession clears activeInput.
        val finalText = if (submitted) activeInput?.text?.toString().orEmpty() else activeInitialText
        // State is cleared before emitting, so any later finishSession call finds no session and
        // returns. Completion is therefore emitted at most once per session.
        disposeSession()
        emitSignal(COMPLETED_SIGNAL, sessionId, submitted, finalText)
    }

    private fun disposeSession() {
        activeInput?.let { input ->
            activeWatcher?.let(input::removeTextChangedListener)
        }
        // Removing the cancel listener first keeps dismissal from routing back into finishSession.
        activeDialog?.setOnCancelListener(null)
        activeDialog?.dismiss()
        activeSessionId = -1
        activeDialog = null
        activeInput = null
        activeWatcher = null
        activeInitialText = ""
    }

    /**
     * Converts dp to pixels, truncating; e.g. at density 2.625, 18 dp gives 47.25, stored as 47.
     */
    private fun dp(activity: Activity, value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()
}
