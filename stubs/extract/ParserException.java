// Stand-in for a media library's parser exception: the exception for malformed media data.
package extract;

import java.io.IOException;

public class ParserException extends IOException {
    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Media3's own factory also marks the content as malformed and sets a media data type; this
     * stub keeps only the message and the cause.
     */
    public static ParserException createForMalformedContainer(String message, Throwable cause) {
        return new ParserException(message, cause);
    }
}
