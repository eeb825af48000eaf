// Stand-in for Flutter's DartExecutor: an in-process messenger between the platform side and the Flutter side.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;

/**
 * As a BinaryMessenger this is the platform side: its handlers take what the Flutter side sends,
 * and what it sends reaches the Flutter side's handlers. flutterSide is the same route reversed,
 * for whatever plays the Flutter side (a runner or a test).
 */
public final class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> platformHandlers = new HashMap<>();
    private final Map<String, BinaryMessageHandler> flutterHandlers = new HashMap<>();

    public final BinaryMessenger flutterSide = new BinaryMessenger() {
        @Override
        public void send(String channel, Object message, BinaryReply callback) {
            deliver(platformHandlers, channel, message, callback);
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            register(flutterHandlers, channel, handler);
        }
    };

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        deliver(flutterHandlers, channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        register(platformHandlers, channel, handler);
    }

    private static void register(Map<String, BinaryMessageHandler> handlers, String channel, BinaryMessageHandler handler) {
        synchronized (handlers) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }

    private static void deliver(Map<String, BinaryMessageHandler> handlers, String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler;
        synchronized (handlers) {
            handler = handlers.get(channel);
        }
        BinaryReply reply = callback != null ? callback : r -> { };
        if (handler == null) {
            reply.reply(null);
        } else {
            // Runs the handler synchronously on the sending thread; in Flutter, delivery crosses
            // the engine and the handler runs later on the platform thread or a task queue.
            handler.onMessage(message, reply);
        }
    }
}
