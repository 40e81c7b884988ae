/*
 * Serves two fixed plain-text responses from handler functions that take a ServerRequest: one
 * refuses access and shows the caller's IP, the other returns a placeholder body.
 */
package cn.lorleto.mp.media.image.handler;

import cn.lorleto.fx.reactive.util.IpUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

@Component
public class IndexHandler {

    private static final Logger log = LoggerFactory.getLogger(IndexHandler.class);

    /**
     * Always status 200; the address comes from IpUtils.getIp and falls back to the text "ip is
     * null" when that Optional is empty.
     */
    public Mono<ServerResponse> index(ServerRequest request) {
        return ServerResponse.ok()
                .bodyValue("Sorry, Dave! Access denied!(" + IpUtils.getIp(request).orElse("ip is null") + ")");
    }

    public Mono<ServerResponse> ico(ServerRequest request) {
        return ServerResponse.ok().bodyValue("ico");
    }
}
