// Stand-in for a media player's analytics event carrying a text (decoder name, error message).
package analytics;

/** An analytics event with a text; flag is passed through as given. */
public final class TextEvent {
    public final EventInfo info;
    public final String text;
    public final int flag;

    public TextEvent(EventInfo info, String text, int flag) {
        this.info = info;
        this.text = text;
        this.flag = flag;
    }
}
