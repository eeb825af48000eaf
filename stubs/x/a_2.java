// Stand-in for a minified media-library class: names a four-character atom type.
package x;

public final class a_2 {
    public static String f(int type) {
        return new String(new char[]{(char) (type >>> 24 & 0xff), (char) (type >>> 16 & 0xff),
                (char) (type >>> 8 & 0xff), (char) (type & 0xff)});
    }
}
