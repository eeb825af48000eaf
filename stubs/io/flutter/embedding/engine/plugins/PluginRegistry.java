// Stand-in for Flutter's plugin registry: attaches each added plugin to the engine's context and messenger.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

public final class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();

    public PluginRegistry(Context applicationContext, BinaryMessenger messenger) {
        this.binding = new FlutterPlugin.FlutterPluginBinding(applicationContext, messenger);
    }

    /** A plugin already added is not attached twice. */
    public void add(FlutterPlugin plugin) {
        // Compares by equals; Flutter's engine registry skips any plugin whose class is already
        // added.
        if (plugins.contains(plugin)) {
            return;
        }
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
    }
}
