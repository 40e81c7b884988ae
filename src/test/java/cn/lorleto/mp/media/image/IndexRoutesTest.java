/*
 * Starts the application on a random port and checks over real HTTP that the index route answers
 * 200 with a denial naming the caller's address, and that the favicon route answers the text
 * "ico".
 */
package cn.lorleto.mp.media.image;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.web.reactive.server.WebTestClient;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class IndexRoutesTest {

    @LocalServerPort
    int port;

    @Test
    void indexDeniesAccessNamingTheCaller() {
        client().get().uri("/").exchange()
                .expectStatus().isOk()
                .expectBody(String.class).isEqualTo("Sorry, Dave! Access denied!(127.0.0.1)");
    }

    @Test
    void faviconAnswersIco() {
        client().get().uri("/favicon.ico").exchange()
                .expectStatus().isOk()
                .expectBody(String.class).isEqualTo("ico");
    }

    private WebTestClient client() {
        return WebTestClient.bindToServer().baseUrl("http://127.0.0.1:" + port).build();
    }
}
