// Stand-in for Flutter's FlutterActivity: it creates its engine in onCreate, lets the subclass
// configure it, then attaches the engine's plugins to itself; onDestroy detaches them.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
        flutterEngine.attachToActivity(this);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.detachFromActivity();
        super.onDestroy();
    }

    /**
     * Empty here, while Flutter's own registers the generated plugins, so here a subclass must add
     * each plugin.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
