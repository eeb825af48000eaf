package app.channel;

import app.codec.DecodeResult;

/** A method-channel result: exactly one of success or error answers a call. */
public interface ResultCallback extends DecodeResult {
    void success(Object result);

    void error(String code, String message, Object details);
}
