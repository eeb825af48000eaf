// Stand-in for Flutter's EventChannel: "listen"/"cancel" calls in, event envelopes out on the same channel.
package io.flutter.plugin.common;

import java.util.Collections;

public final class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        /**
         * Flutter's EventSink also has error and endOfStream; this one can only send events.
         */
        void success(Object event);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        // Events use MethodChannel's success envelope: [event].
        EventSink sink = event -> messenger.send(name, Collections.singletonList(event), null);
        new MethodChannel(messenger, name).setMethodCallHandler((call, result) -> {
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, sink);
                result.success(null);
            } else if ("cancel".equals(call.method)) {
                // Flutter replies an error when no stream is active.
                handler.onCancel(call.arguments);
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }
}
