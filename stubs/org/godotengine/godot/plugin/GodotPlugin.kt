// Stand-in for the Godot engine's plugin base class: the members that a plugin uses, with the
// engine's checks on an emitted signal.
package org.godotengine.godot.plugin

import android.app.Activity
import org.godotengine.godot.Godot

abstract class GodotPlugin(private val godot: Godot) {
    protected val activity: Activity?
        get() = godot.activity

    abstract fun getPluginName(): String

    open fun getPluginSignals(): Set<SignalInfo> = emptySet()

    open fun onMainPause() = Unit

    open fun onMainDestroy() = Unit

    protected fun emitSignal(signal: SignalInfo, vararg args: Any?) {
        require(signal in getPluginSignals()) { "Signal ${signal.name} is not registered" }
        require(args.size == signal.paramTypes.size) { "Wrong argument count for signal ${signal.name}" }
        signal.paramTypes.forEachIndexed { i, type ->
            require(type.isInstance(args[i])) { "Invalid type for argument #$i. Should be of type ${type.name}" }
        }
        // Emitted signals are recorded on the host's list instead of being forwarded to the
        // engine.
        godot.signals += listOf(signal.name, *args)
    }
}
