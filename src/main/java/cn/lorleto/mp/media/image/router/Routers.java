/*
 * Registers two functional WebFlux route beans that Spring combines into one routing table. One
 * sends the site root and the favicon to the index handler. The other maps three GET paths onto
 * the same image redirect handler.
 */
package cn.lorleto.mp.media.image.router;

import static org.springframework.web.reactive.function.server.RequestPredicates.GET;
import static org.springframework.web.reactive.function.server.RequestPredicates.path;
import static org.springframework.web.reactive.function.server.RouterFunctions.nest;
import static org.springframework.web.reactive.function.server.RouterFunctions.route;

import cn.lorleto.mp.media.image.handler.ImageHandler;
import cn.lorleto.mp.media.image.handler.IndexHandler;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

@Configuration
public class Routers {
    @Bean
    public RouterFunction<ServerResponse> indexRouter(IndexHandler handler) {
        // Only GET is matched, so other methods on these paths find no route here.
        return nest(path("/"),
                route(GET("/"), handler::index)
                        .andRoute(GET("/favicon.ico"), handler::ico)
        );
    }

    @Bean
    public RouterFunction<ServerResponse> imageRouter(ImageHandler handler) {
        // All three paths call mask, so each is an alias that needs the url query parameter and
        // answers with the same redirect.
        return nest(path("/"),
                route(GET("/image"), handler::mask)
                        .andRoute(GET("/mask"), handler::mask)
                        .andRoute(GET("/ocr-cache/mask-image"), handler::mask)
        );
    }

}
