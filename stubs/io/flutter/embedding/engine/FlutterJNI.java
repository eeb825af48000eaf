// Stand-in for Flutter's FlutterJNI: there is no native engine here, so it is never attached.
package io.flutter.embedding.engine;

public class FlutterJNI {
    public boolean isAttached() {
        return false;
    }

    /**
     * Does nothing here; Flutter calls native.
     */
    public void unregisterTexture(long textureId) {
    }

    public void prefetchDefaultFontManager() {
    }
}
