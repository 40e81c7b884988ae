package cn.lorleto.mp.media.image.service.impl;

import cn.lorleto.fx.common.lang.util.BooleanUtils;
import cn.lorleto.mp.media.image.repository.ImageRepository;
import cn.lorleto.mp.media.image.service.ImageService;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.ExchangeStrategies;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public class ImageServiceImpl implements ImageService {

    private static final Logger log = LoggerFactory.getLogger(ImageServiceImpl.class);
    private static final int MIN_SIDE = 400;


    private final ImageRepository imageRepository;

    private final WebClient webClient = WebClient
            .builder()
            .exchangeStrategies(ExchangeStrategies.builder().codecs(configurer ->
                    configurer.defaultCodecs().maxInMemorySize(20 * 1024 * 1024)).build()).build();

    @Value("${app.lab.ocr.image.api}")
    private String ocrApi;

    @Override
    public Mono<String> get(String originalUrl) {
        return imageRepository.get(originalUrl)
                .switchIfEmpty(buildImage(originalUrl));
    }


    private Mono<String> buildImage(String originalUrl) {
        log.debug("build image {}", originalUrl);
        return webClient.get().uri(originalUrl).retrieve().bodyToMono(byte[].class)
                // boolean 根据尺寸判断是否穿透
                .flatMap(buff -> {
                    try {
                        return Mono.just(ImageIO.read(new ByteArrayInputStream(buff)).getWidth() > MIN_SIDE);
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
                        return webClient.get().uri(maskUrl).retrieve().bodyToMono(byte[].class)
                                .flatMap(buff -> imageRepository.save(originalUrl, buff));
                    } else {
                        // 原图
                        log.debug("use original image {}", originalUrl);
                        return imageRepository.saveOriginalUrl(originalUrl);
                    }
                });
    }

    public ImageServiceImpl(ImageRepository imageRepository) {
        this.imageRepository = imageRepository;
    }
}
