// Stand-in for a media library's MP4 atom helper: names a four-character atom type.
package extract;

public final class Atom {
    public static String getAtomTypeString(int type) {
        return new String(new char[]{(char) (type >>> 24 & 0xff), (char) (type >>> 16 & 0xff),
                (char) (type >>> 8 & 0xff), (char) (type & 0xff)});
    }
}
