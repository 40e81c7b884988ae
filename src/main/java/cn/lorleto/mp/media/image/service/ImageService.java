/*
 * Defines the asynchronous lookup that maps an image's original URL to its redirect target.
 */
package cn.lorleto.mp.media.image.service;

import reactor.core.publisher.Mono;

public interface ImageService {
    Mono<String> get(String originalUrl);
}
