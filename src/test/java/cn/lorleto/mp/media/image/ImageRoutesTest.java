/*
 * Starts the application on a random port and drives its image routes over real HTTP, with one
 * local server acting as both image host and OCR API. Each test makes a fresh image URL, calls a
 * route, then checks the redirect Location, the Redis entry keyed by the URL's MD5, files under
 * the temporary OSS root, and the fetch and OCR logs the local server keeps. Those logs are shared
 * across tests, so checks look only at their own URL.
 */
package cn.lorleto.mp.media.image;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;

import cn.lorleto.fx.oss.OssTemplate;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.mockito.stubbing.Answer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.data.redis.core.ReactiveStringRedisTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.util.DigestUtils;

import reactor.core.scheduler.Schedulers;

/** Through the real router, handler, service and repository, with real Redis and the stubs' OssTemplate. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ImageRoutesTest {

    /**
     * Body the OCR endpoint returns, so the object written to OSS can be compared byte for byte.
     */
    static final byte[] MASKED = "masked by the OCR API".getBytes(StandardCharsets.UTF_8);
    /**
     * Times each image path was fetched, keyed by path without host; concurrent because server
     * threads write while tests read.
     */
    static final Map<String, Integer> fetches = new ConcurrentHashMap<>();
    static final List<String> ocrRequests = new CopyOnWriteArrayList<>();
    static String imageHost;
    static Path oss;

    @LocalServerPort
    int port;

    @Autowired
    ReactiveStringRedisTemplate redis;

    @MockitoSpyBean
    OssTemplate ossTemplate;

    /** One server for the images (/WIDTH/NAME.png, a PNG that wide) and for the OCR API (/ocr). */
    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system pick a free port; the server must be running before the
        // properties below are read, since they carry its address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = MASKED;
            if (path.equals("/ocr")) {
                ocrRequests.add(exchange.getRequestURI().getQuery());
            } else {
                fetches.merge(path, 1, Integer::sum);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // For "/400/x.png" the split gives "", "400", "x.png", so the second piece is the
                // PNG's width; height is always 10.
                ImageIO.write(new BufferedImage(Integer.parseInt(path.split("/")[1]), 10,
                        BufferedImage.TYPE_INT_RGB), "png", png);
                body = png.toByteArray();
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        imageHost = "http://127.0.0.1:" + server.getAddress().getPort();
        oss = Files.createTempDirectory("oss");
        // The application is expected to append the image URL right after "url="; the masking test
        // checks the query starts with url= plus the image URL plus &t=.
        registry.add("app.lab.ocr.image.api", () -> imageHost + "/ocr?url=");
        registry.add("oss.root", oss::toString);
        registry.add("oss.base-url", () -> "http://oss.test");
        registry.add("app.lab.image.trusted-hosts", () -> "127.0.0.1");
    }

    @Test
    void narrowImageRedirectsToItsOwnUrl() {
        // The tests expect 400 pixels wide to pass through untouched and 401 to be masked.
        String url = image(400);
        get("/image", url).expectStatus().isTemporaryRedirect().expectHeader().location(url);
        assertThat(redis.opsForValue().get("mp-img:" + md5(url)).block()).isEqualTo(url);
    }

    @Test
    void wideImageIsMaskedIntoOssOffTheEventLoop() throws IOException {
        List<Boolean> onEventLoop = new CopyOnWriteArrayList<>();
        // Records whether each OSS call runs on a Reactor non-blocking thread, then lets the real
        // file-backed call go through.
        Answer<?> record = call -> {
            onEventLoop.add(Schedulers.isInNonBlockingThread());
            return call.callRealMethod();
        };
        doAnswer(record).when(ossTemplate).objectExist(any(), any());
        doAnswer(record).when(ossTemplate).putObject(any(), any(), any());
        String url = image(401);
        get("/mask", url).expectStatus().isTemporaryRedirect()
                .expectHeader().location("http://oss.test/public/" + path(url));
        assertThat(ocrRequests).anyMatch(query -> query.startsWith("url=" + url + "&t="));
        assertThat(Files.readAllBytes(oss.resolve("public/" + path(url)))).isEqualTo(MASKED);
        // Exactly two recorded calls, one existence check and one upload, both off the event loop.
        assertThat(onEventLoop).containsExactly(false, false);
    }

    @Test
    void secondRequestIsAnsweredFromMemoryWithoutFetchingAgain() {
        String url = image(100);
        get("/ocr-cache/mask-image", url).expectStatus().isTemporaryRedirect();
        // With the Redis entry gone, only an in-memory cache can still answer; a fetch count of 1
        // shows the image was not downloaded again.
        redis.delete("mp-img:" + md5(url)).block();
        get("/image", url).expectStatus().isTemporaryRedirect().expectHeader().location(url);
        assertThat(fetches).containsEntry(url.substring(imageHost.length()), 1);
    }

    @Test
    void redisEntryOrOssObjectAloneIsEnough() throws IOException {
        String cached = image(800);
        // A Redis entry alone decides the redirect, even to a foreign host, with no fetch.
        redis.opsForValue().set("mp-img:" + md5(cached), "http://elsewhere/masked.png").block();
        get("/image", cached).expectHeader().location("http://elsewhere/masked.png");

        String stored = image(800);
        // Here only the OSS object exists, with no Redis entry.
        Path file = oss.resolve("public/" + path(stored));
        Files.createDirectories(file.getParent());
        Files.write(file, MASKED);
        get("/image", stored).expectHeader().location("http://oss.test/public/" + path(stored));

        assertThat(fetches).doesNotContainKeys(cached.substring(imageHost.length()), stored.substring(imageHost.length()));
    }

    @Test
    void otherSuffixInternalHostOrNoUrlIsRefused() {
        get("/image", imageHost + "/800/picture.gif").expectStatus().is5xxServerError()
                .expectBody(String.class).value(body -> assertThat(body).contains("just support suffix"));
        get("/image", image(800).replace("127.0.0.1", "localhost")).expectStatus().isForbidden();
        // No url parameter at all gives 400.
        client().get().uri("/image").exchange().expectStatus().isBadRequest();
    }

    private WebTestClient.ResponseSpec get(String route, String url) {
        return client().get().uri(builder -> builder.path(route).queryParam("url", url).build()).exchange();
    }

    private WebTestClient client() {
        // Bound to the running server over a socket, so requests pass through real routing.
        return WebTestClient.bindToServer().baseUrl("http://127.0.0.1:" + port).build();
    }

    /** A fresh image URL, so that nothing an earlier run left in Redis or OSS answers for it. */
    private static String image(int width) {
        return imageHost + "/" + width + "/" + UUID.randomUUID() + ".png";
    }

    private static String md5(String url) {
        return DigestUtils.md5DigestAsHex(url.substring(url.indexOf("://") + 3).getBytes(StandardCharsets.UTF_8));
    }

    private static String path(String url) {
        // Splits the 32 hex digits into four 8-character folders; the lookahead (?!$) keeps a
        // slash off the end, giving "aaaaaaaa/bbbbbbbb/cccccccc/dddddddd.png".
        return md5(url).replaceAll("(.{8})(?!$)", "$1/") + ".png";
    }
}
