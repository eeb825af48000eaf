/*
 * Forwards each answer to the wrapped engine result.
 */
package reply;

import channel.MethodResult;

import io.flutter.plugin.common.MethodChannel;

/** Answers one method call from the Flutter side through the engine's result. */
public final class ResultReply implements MethodResult {
    /**
     * The reply that DispatchTask kind 22 answers through when posted to the main thread; a reply
     * that holds the engine's result answers itself.
     */
    public final MethodResult result;
    private final MethodChannel.Result reply;

    public ResultReply(MethodChannel.Result reply) {
        this.reply = reply;
        // result points back at this object, so a caller that answers through result reaches the
        // same engine reply.
        this.result = this;
    }

    @Override
    public void success(Object value) {
        reply.success(value);
    }

    @Override
    public void error(String code, String message, Object details) {
        reply.error(code, message, details);
    }

    /**
     * Not part of MethodResult, so it is reachable only through a ResultReply reference.
     */
    public void notImplemented() {
        reply.notImplemented();
    }
}
