/*
 * Maps the numeric codes in StdTcpReceiver's log lines to short words.
 */
package app.log;

/** Names for StdTcpReceiver's log lines. */
public final class LogFormat {
    private LogFormat() {
    }

    /** 2 continues from the offset, 3 restarts clean, 4 tries the fallback. */
    public static String resumeKindName(int kind) {
        switch (kind) {
            case 2: return "offset";
            case 3: return "clean";
            case 4: return "fallback";
            // Unknown codes keep their number, so 7 gives kind7.
            default: return "kind" + kind;
        }
    }

    /** 1 finishes, 2 extends the stall window, 3 fails. */
    public static String stallActionName(int act) {
        switch (act) {
            case 1: return "finish";
            case 2: return "extend";
            case 3: return "fail";
            // Likewise, 5 gives act5.
            default: return "act" + act;
        }
    }
}
