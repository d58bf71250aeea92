// Stand-in for the Godot engine's Android host (a native engine that can't run here): only the
// part that loads the app's v2 plugins from its manifest, lets a game script call their
// @UsedByGodot methods by name, forwards the pause and destroy of the main activity, and keeps
// the signals that the plugins emitted.
package org.godotengine.godot

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot

class Godot(context: Context) {
    /** Null when the engine runs without an activity. */
    val activity: Activity? = context as? Activity

    /** Each emitted signal as its name followed by its arguments, in order. */
    val signals = mutableListOf<List<Any?>>()

    val plugins: Map<String, GodotPlugin> = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData.let { meta ->
            meta.keySet().filter { it.startsWith(PLUGIN_PREFIX) }.associate { key ->
                val plugin = Class.forName(meta.getString(key)).getConstructor(Godot::class.java)
                    .newInstance(this) as GodotPlugin
                plugin.getPluginName() to plugin
            }
        }

    /** Calls a plugin's method as a script does; only @UsedByGodot methods are reachable. */
    fun call(pluginName: String, method: String, vararg args: Any?): Any? {
        val plugin = plugins.getValue(pluginName)
        val target = plugin.javaClass.methods.single {
            it.name == method && it.parameterCount == args.size && it.isAnnotationPresent(UsedByGodot::class.java)
        }
        return target.invoke(plugin, *args)
    }

    fun onPause() = plugins.values.forEach { it.onMainPause() }

    fun onDestroy() = plugins.values.forEach { it.onMainDestroy() }

    private companion object {
        const val PLUGIN_PREFIX = "org.godotengine.plugin.v2."
    }
}
