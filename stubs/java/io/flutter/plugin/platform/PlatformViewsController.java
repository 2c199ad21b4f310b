// Stand-in for the Flutter engine's PlatformViewsController: Dart creates and disposes platform views
// on the channel "flutter/platform_views" ("create" with {id, viewType}, "dispose" with {id}); a
// created view fills the activity's window.
package io.flutter.plugin.platform;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController implements PlatformViewRegistry, MethodChannel.MethodCallHandler {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private Activity activity;

    public PlatformViewsController(BinaryMessenger messenger) {
        new MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler(this);
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public PlatformViewRegistry getRegistry() {
        return this;
    }

    @Override
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        int id = call.<Number>argument("id").intValue();
        if (call.method.equals("create")) {
            PlatformViewFactory factory = factories.get(call.<String>argument("viewType"));
            if (factory == null || activity == null || views.containsKey(id)) {
                result.error("error", "can't create view " + id, null);
                return;
            }
            // Creation params never reach the factory here, because args is always null, while
            // Flutter decodes them with the factory's codec.
            PlatformView view = factory.create(activity, id, null);
            views.put(id, view);
            activity.addContentView(view.getView(), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            result.success(id);
        } else if (call.method.equals("dispose")) {
            PlatformView view = views.remove(id);
            if (view == null) {
                result.error("error", "no view " + id, null);
                return;
            }
            View v = view.getView();
            ((ViewGroup) v.getParent()).removeView(v);
            view.dispose();
            result.success(null);
        } else {
            // Resizing, touches and other platform-view calls get notImplemented here, while
            // Flutter's controller handles them.
            result.notImplemented();
        }
    }
}
