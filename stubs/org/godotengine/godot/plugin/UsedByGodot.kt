// Stand-in for the Godot engine's mark on the plugin methods that a script may call.
package org.godotengine.godot.plugin

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class UsedByGodot
