// Stand-in for the Flutter engine (not served by any registry): its Dart executor, its plugins and
// its platform views, with no Dart VM behind them.
package io.flutter.embedding.engine;

import android.app.Activity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.platform.PlatformViewsController;
import java.util.ArrayList;
import java.util.List;

public class FlutterEngine implements PluginRegistry {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController = new PlatformViewsController(dartExecutor);
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private Activity activity;

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public PluginRegistry getPlugins() {
        return this;
    }

    /** Attaches the plugin to the engine, and to the activity when there is one. */
    @Override
    public void add(FlutterPlugin plugin) {
        // A second plugin of the same class is attached again here, while Flutter's registry skips
        // it with a warning.
        plugins.add(plugin);
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(dartExecutor));
        if (activity != null) {
            attachToActivity(plugin);
        }
    }

    private void attachToActivity(FlutterPlugin plugin) {
        if (plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
        }
    }

    public void attachToActivity(Activity activity) {
        this.activity = activity;
        platformViewsController.attach(activity);
        for (FlutterPlugin plugin : plugins) {
            attachToActivity(plugin);
        }
    }

    /**
     * Plugins stay attached to the engine: nothing here calls onDetachedFromEngine, which Flutter
     * does when the engine is destroyed.
     */
    public void detachFromActivity() {
        activity = null;
        platformViewsController.attach(null);
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
    }
}
