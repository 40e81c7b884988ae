/*
 * Declares asynchronous lookup and storage of images keyed by original URL, each call emitting at
 * most one string.
 */
package cn.lorleto.mp.media.image.repository;

import reactor.core.publisher.Mono;

public interface ImageRepository {
    Mono<String> get(String originalUrl);

    Mono<String> save(String originalUrl, byte[] buff);

    Mono<String> saveOriginalUrl(String originalUrl);
}
