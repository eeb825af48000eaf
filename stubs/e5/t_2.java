// Stand-in for minified library helpers: precondition checks, list growth, suppressed errors and XML pull-parser tests.
package e5;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class t_2 {
    public static void c(Throwable target, Throwable suppressed) {
        if (target != suppressed) {
            target.addSuppressed(suppressed);
        }
    }

    public static void j(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    public static void n(boolean condition) {
        if (!condition) {
            throw new IllegalStateException();
        }
    }

    /** The value of the named attribute of the current tag, or null. */
    public static String l0(XmlPullParser parser, String attributeName) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equals(attributeName)) {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }

    public static boolean y0(XmlPullParser parser, String name) throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.START_TAG && name.equals(parser.getName());
    }

    public static boolean v0(XmlPullParser parser, String name) throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.END_TAG && name.equals(parser.getName());
    }
}
