// Stand-in for the maker's library cn.lorleto.fx, which can't be had: only what this project calls.
package cn.lorleto.fx.common.lang.util;

public final class StringUtils {
    private StringUtils() {
    }

    /** The text cut into pieces of the given length; the last one may be shorter. */
    public static String[] split(String text, int length) {
        String[] pieces = new String[(text.length() + length - 1) / length];
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = text.substring(i * length, Math.min(text.length(), (i + 1) * length));
        }
        return pieces;
    }

    public static String join(String[] pieces, String separator) {
        return String.join(separator, pieces);
    }
}
