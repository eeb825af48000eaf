// Stand-in for the Flutter engine's holder of its loader, whose FlutterJNI Task kind 16 warms up.
package engine;

import io.flutter.embedding.engine.FlutterJNI;

/** Holds the engine loader and, through it, the FlutterJNI. */
public final class EngineHolder {
    /** The engine loader's native bridge. */
    public static final class Loader {
        public final FlutterJNI flutterJni;

        public Loader(FlutterJNI flutterJni) {
            this.flutterJni = flutterJni;
        }
    }

    public final Loader loader;

    public EngineHolder(Loader loader) {
        this.loader = loader;
    }
}
