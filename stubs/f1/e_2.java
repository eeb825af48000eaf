// Stand-in for a minified media-library class: a comment metadata frame.
package f1;

public final class e_2 extends j_2 {
    public final String language;
    public final String description;
    public final String text;

    public e_2(String language, String description, String text) {
        super("COMM");
        this.language = language;
        this.description = description;
        this.text = text;
    }
}
