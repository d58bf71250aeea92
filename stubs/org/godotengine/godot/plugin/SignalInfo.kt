// Stand-in for the Godot engine's description of a plugin signal.
package org.godotengine.godot.plugin

/**
 * Equality here is by identity; the engine's SignalInfo compares by name.
 */
class SignalInfo(val name: String, vararg val paramTypes: Class<*>)
