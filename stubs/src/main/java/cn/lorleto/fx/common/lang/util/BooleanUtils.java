// Stand-in for the maker's library cn.lorleto.fx, which can't be had: only what this project calls.
package cn.lorleto.fx.common.lang.util;

public final class BooleanUtils {
    private BooleanUtils() {
    }

    public static boolean isTrue(Boolean value) {
        return Boolean.TRUE.equals(value);
    }
}
