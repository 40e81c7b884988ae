/*
 * Maps an image URL to a stored image URL by trying three lookups in order: an in-process Caffeine
 * cache, then Redis, then the public OSS bucket. Each key is the MD5 of the URL without its
 * scheme, and the OSS object path is built from that hash plus the URL's file suffix. A hit in a
 * lower level is copied into the levels above it. Saving writes either the OSS object or just the
 * original URL to both caches, the first level before Redis.
 */
package cn.lorleto.mp.media.image.repository.impl;

import cn.lorleto.fx.common.lang.util.CipherUtils;
import cn.lorleto.fx.common.lang.util.Message;
import cn.lorleto.fx.common.lang.util.StringUtils;
import cn.lorleto.fx.oss.OssTemplate;
import cn.lorleto.fx.oss.PutObjectResult;
import cn.lorleto.fx.oss.emuns.BucketTypeEnum;
import cn.lorleto.mp.media.image.repository.ImageRepository;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.Assert;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Repository
public class ImageRepositoryImpl implements ImageRepository {

    private static final Logger log = LoggerFactory.getLogger(ImageRepositoryImpl.class);

    private static final String TABLE = "mp-img:";
    private static final int DIRECTORY_LENGTH = 8;

    /**
     * Compared against the lowercased text after the URL's last dot; any other suffix makes
     * uuid2path fail.
     */
    private static final Set<String> SUFFIX_SUPPORTED = Set.of("jpg", "jpeg", "png");

    /**
     * Entries expire 24 hours after their last read or write, while the Redis entries written here
     * get no expiry.
     */
    private final Cache<String, String> firstLevelCache = Caffeine.newBuilder()
            .expireAfterAccess(24, TimeUnit.HOURS)
            .build();

    private final ReactiveRedisTemplate<String, String> redisTemplate;
    private final OssTemplate ossTemplate;

    @Override
    public Mono<String> get(String originalUrl) {
        log.debug("original url {}", originalUrl);
        String uuid = url2uuid(originalUrl);
        // Built before any lookup, so an unsupported suffix throws from get itself rather than as
        // an error signal.
        String path = uuid2path(uuid, originalUrl);
        return getFromFirstLevelCache(uuid)
                .doOnNext(imgUrl -> log.debug("get from first level cache"))
                .switchIfEmpty(getFromSecondLevelCache(uuid))
                .switchIfEmpty(getFromStorage(uuid, path));
    }

    @Override
    public Mono<String> save(String originalUrl, byte[] image) {
        String uuid = url2uuid(originalUrl);
        String path = uuid2path(uuid, originalUrl);
        // Deferred and moved to the bounded elastic scheduler so the OSS upload runs per
        // subscription, off the calling thread; an IOException becomes an error signal.
        return Mono.defer(() -> {
            try {
                PutObjectResult ossResult = ossTemplate.putObject(BucketTypeEnum.PUBLIC,
                        path, image);
                String url = ossResult.getAccessUri().toString();
                return saveCache(uuid, url)
                        .map(result -> url);
            } catch (IOException e) {
                return Mono.error(e);
            }
        }).subscribeOn(Schedulers.boundedElastic());
    }

    @Override
    public Mono<String> saveOriginalUrl(String originalUrl) {
        Assert.hasText(originalUrl, "originalUrl is null");
        // Stores the URL as its own value, so later gets return the original URL without any OSS
        // object.
        return saveCache(url2uuid(originalUrl), originalUrl)
                .map(result -> originalUrl);
    }


    private Mono<Boolean> saveCache(String uuid, String url) {
        // Redis is written only after the Caffeine put; the emitted boolean is the result of the
        // Redis set.
        return saveFirstLevelCache(uuid, url)
                .flatMap(result -> saveSecondLevelCache(uuid, url));
    }

    private Mono<Boolean> saveFirstLevelCache(String uuid, String url) {
        return Mono.defer(() -> {
            log.debug("save first level cache");
            firstLevelCache.put(uuid, url);
            return Mono.just(true);
        });
    }

    private Mono<String> getFromFirstLevelCache(String uuid) {
        return Mono.defer(() -> Mono.justOrEmpty(firstLevelCache.getIfPresent(uuid)));
    }


    private Mono<Boolean> saveSecondLevelCache(String uuid, String url) {
        return redisTemplate
                .opsForValue()
                .set(getRedisKey(uuid), url)
                .doOnNext(result -> log.debug("save second level cache"));
    }

    private Mono<String> getFromSecondLevelCache(String uuid) {
        return redisTemplate
                .opsForValue()
                .get(getRedisKey(uuid))
                .flatMap(url -> {
                    log.debug("get from second level cache");
                    // Backfills Caffeine so the next get for this URL stops at the first level.
                    return saveFirstLevelCache(uuid, url).map(r -> url);
                });
    }

    private Mono<String> getFromStorage(String uuid, String path) {
        return Mono.defer(() -> {
            log.info("check oss {}", path);
            if (ossTemplate.objectExist(BucketTypeEnum.PUBLIC, path)) {
                String url = ossTemplate.getAccessUrl(BucketTypeEnum.PUBLIC, path).toString();
                log.debug("get from oss");
                // Found objects are cached at both levels; an absent object completes empty, which
                // makes get complete empty too.
                return saveCache(uuid, url).map(r -> url);

            } else {
                return Mono.empty();
            }
        }).subscribeOn(Schedulers.boundedElastic());
    }

    private String getRedisKey(String uuid) {
        return TABLE + uuid;
    }

    private String url2uuid(String url) {
        int idx = url.indexOf("://");
        if (idx > 0 && idx <= 5) {
            url = url.substring(idx + 3);
        }
        return CipherUtils.md5(url);
    }

    private String uuid2path(String uuid, String url) {
        // With no dot, lastIndexOf gives -1 and the whole URL becomes the suffix, which the
        // assertion then rejects with an IllegalArgumentException.
        String suffix = url.substring(url.lastIndexOf(".") + 1).toLowerCase();
        Assert.isTrue(SUFFIX_SUPPORTED.contains(suffix), Message.of("just support suffix {}", SUFFIX_SUPPORTED));
        return StringUtils.join(StringUtils.split(uuid, DIRECTORY_LENGTH), "/") + "." + suffix;
    }

    public ImageRepositoryImpl(final ReactiveRedisTemplate<String, String> redisTemplate, final OssTemplate ossTemplate) {
        this.redisTemplate = redisTemplate;
        this.ossTemplate = ossTemplate;
    }
}
