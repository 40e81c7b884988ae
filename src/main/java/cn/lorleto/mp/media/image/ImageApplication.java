/*
 * Starts the reactive image service as a Spring Boot application, which component-scans this
 * package for routers, handlers and services.
 */
package cn.lorleto.mp.media.image;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ImageApplication {
    public static void main(String[] args) {
        SpringApplication.run(ImageApplication.class, args);
    }
}
