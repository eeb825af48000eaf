// Stand-in for a media library's checked exception for a failed state check.
package util;

public class StateCheckException extends Exception {
    public StateCheckException(String message) {
        super(message);
    }
}
