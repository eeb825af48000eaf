// Stand-in for a language runtime's string helper.
package text;

/** Substring tests. */
public final class TextMatch {
    public static boolean contains(String text, String fragment) {
        return text.contains(fragment);
    }
}
