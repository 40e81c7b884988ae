// Stand-in for the maker's library cn.lorleto.fx, which can't be had: only what this project calls.
package cn.lorleto.fx.common.lang.util;

import org.slf4j.helpers.MessageFormatter;

public final class Message {
    private Message() {
    }

    /** The pattern with each {} replaced by the next argument. */
    public static String of(String pattern, Object... args) {
        return MessageFormatter.arrayFormat(pattern, args).getMessage();
    }
}
