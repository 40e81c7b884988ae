/*
 * Returns the repository's URL for an image when it has one, and otherwise fetches the image and
 * decides what to store. The URL is checked first: only http or https is allowed, and a host that
 * resolves to a local or private address is refused unless it is in trustedHosts. The downloaded
 * bytes are decoded to read the width. Wide images are fetched again through the ocrApi endpoint
 * and those bytes are saved, while narrow ones have only their original URL cached.
 */
package cn.lorleto.mp.media.image.service.impl;

import cn.lorleto.fx.common.lang.util.BooleanUtils;
import cn.lorleto.mp.media.image.repository.ImageRepository;
import cn.lorleto.mp.media.image.service.ImageService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.ExchangeStrategies;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Service
public class ImageServiceImpl implements ImageService {

    private static final Logger log = LoggerFactory.getLogger(ImageServiceImpl.class);
    /**
     * Width threshold in pixels: an image 401 wide goes through the OCR endpoint, while one
     * exactly 400 wide keeps its original URL.
     */
    private static final int MIN_SIDE = 400;


    private final ImageRepository imageRepository;

    /**
     * Raises the in-memory buffer limit to 20 MiB (20 * 1024 * 1024 bytes) so whole images can be
     * read into a byte array.
     */
    private final WebClient webClient = WebClient
            .builder()
            .exchangeStrategies(ExchangeStrategies.builder().codecs(configurer ->
                    configurer.defaultCodecs().maxInMemorySize(20 * 1024 * 1024)).build()).build();

    @Value("${app.lab.ocr.image.api}")
    private String ocrApi;

    /** hosts fetched even though they are internal */
    @Value("${app.lab.image.trusted-hosts:}")
    private Set<String> trustedHosts;

    @Override
    public Mono<String> get(String originalUrl) {
        // buildImage is called while the chain is assembled, so its debug log appears even on a
        // cache hit, but its fetch is only subscribed when the repository completes empty.
        return imageRepository.get(originalUrl)
                .switchIfEmpty(buildImage(originalUrl));
    }


    private Mono<String> buildImage(String originalUrl) {
        log.debug("build image {}", originalUrl);
        // checkHost runs as a callable on the bounded elastic scheduler because
        // InetAddress.getAllByName can block on DNS.
        return Mono.fromCallable(() -> checkHost(originalUrl)).subscribeOn(Schedulers.boundedElastic())
                .flatMap(url -> webClient.get().uri(url).retrieve().bodyToMono(byte[].class))
                // boolean 根据尺寸判断是否穿透
                .flatMap(buff -> {
                    try {
                        // ImageIO.read returns null for bytes it cannot decode, which becomes a
                        // 400 response.
                        return Mono.just(Optional.ofNullable(ImageIO.read(new ByteArrayInputStream(buff)))
                                .orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "not an image"))
                                .getWidth() > MIN_SIDE);
                    } catch (IOException e) {
                        return Mono.error(e);
                    }
                })
                .flatMap(mask -> {
                    // 穿透判断
                    if (BooleanUtils.isTrue(mask)) {
                        // 穿透
                        log.debug("mask image {}", originalUrl);
                        // 都穿透了，就干脆不带缓存了
                        String maskUrl = ocrApi + originalUrl + "&t=" + System.currentTimeMillis();
                        // ocrApi is prefixed unencoded to the original URL, and the millisecond
                        // timestamp varies the request URL on each call.
                        return webClient.get().uri(maskUrl).retrieve().bodyToMono(byte[].class)
                                .flatMap(buff -> imageRepository.save(originalUrl, buff));
                    } else {
                        // 原图
                        log.debug("use original image {}", originalUrl);
                        return imageRepository.saveOriginalUrl(originalUrl);
                    }
                });
    }

    private String checkHost(String originalUrl) throws UnknownHostException {
        UriComponents uri = UriComponentsBuilder.fromUriString(originalUrl).build();
        // String.valueOf turns a missing scheme into "null", which fails the http/https match.
        // Trusted hosts skip the DNS check; any other host is refused if any resolved address is
        // wildcard, loopback, link-local or site-local.
        if (!String.valueOf(uri.getScheme()).matches("(?i)https?") || (!trustedHosts.contains(uri.getHost())
                && Arrays.stream(InetAddress.getAllByName(uri.getHost())).anyMatch(address -> address.isAnyLocalAddress()
                || address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()))) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "url not allowed");
        }
        return originalUrl;
    }

    public ImageServiceImpl(ImageRepository imageRepository) {
        this.imageRepository = imageRepository;
    }
}
