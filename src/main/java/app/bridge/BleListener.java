/*
 * Sink for controller events, reached through CompleteNotifier's controller-event branch.
 */
package app.bridge;

import java.util.Map;

/**
 * Receives the controller's events on the main thread, to be sent on to the Flutter side.
 */
public interface BleListener {
    void onEvent(String event, Map<String, Object> data);
}
