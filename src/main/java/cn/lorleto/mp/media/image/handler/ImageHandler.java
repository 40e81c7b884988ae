/*
 * Serves every image route by turning the required url query parameter into a redirect. The
 * service resolves the original address to another URL, and the client receives a 307 temporary
 * redirect there, with both addresses logged at debug level.
 */
package cn.lorleto.mp.media.image.handler;

import cn.lorleto.mp.media.image.service.ImageService;

import java.net.URI;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

@Component
@RequiredArgsConstructor
public class ImageHandler {
    private static final Logger log = LoggerFactory.getLogger(ImageHandler.class);
    private final ImageService imageService;

    public Mono<ServerResponse> mask(ServerRequest request) {
        // A missing url parameter throws here, before any Mono is built, which WebFlux reports as
        // 400 Bad Request.
        final String originalUrl = request.queryParam("url").orElseThrow(() -> new ServerWebInputException("url is required"));
        log.debug("access original image:{}", originalUrl);
        // Deferring postpones the service lookup until subscription, so each subscriber triggers
        // its own call.
        return Mono.defer(() -> imageService.get(originalUrl)
                .flatMap(url -> {
                    log.debug("image:{} -> {}", originalUrl, url);
                    // URI.create throws on a malformed resolved URL, failing this response instead
                    // of redirecting.
                    return ServerResponse.temporaryRedirect(URI.create(url)).build();
                }));
    }
}
