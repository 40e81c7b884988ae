// Stand-in for the maker's library cn.lorleto.fx, which can't be had: only what this project calls.
package cn.lorleto.fx.common.lang.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public final class CipherUtils {
    private CipherUtils() {
    }

    /** Lowercase hex MD5 of the text's UTF-8 bytes. */
    public static String md5(String text) {
        return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
    }
}
