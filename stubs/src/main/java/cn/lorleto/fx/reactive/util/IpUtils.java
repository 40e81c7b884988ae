// Stand-in for the maker's library cn.lorleto.fx, which can't be had: only what this project calls.
package cn.lorleto.fx.reactive.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Optional;

import org.springframework.web.reactive.function.server.ServerRequest;

public final class IpUtils {
    private IpUtils() {
    }

    /** The caller's address, empty when the request has none. */
    public static Optional<String> getIp(ServerRequest request) {
        return request.remoteAddress()
                .map(InetSocketAddress::getAddress)
                .map(InetAddress::getHostAddress);
    }
}
