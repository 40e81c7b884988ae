// Stand-in for the outside OCR masking service, which can't be had. It does no OCR: for GET ...?url=U&t=...
// it fetches U, paints a filled rectangle over the middle of the picture as its mask, and answers the image
// encoded in the format that U's suffix names. JDK only; run: java stubs/ocr-api/OcrApi.java PORT
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class OcrApi {
    public static void main(String[] args) throws IOException {
        HttpClient client = HttpClient.newHttpClient();
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String url = "";
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                if (pair.startsWith("url=")) {
                    url = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
                }
            }
            byte[] original;
            try {
                original = client.send(HttpRequest.newBuilder(URI.create(url)).build(),
                        HttpResponse.BodyHandlers.ofByteArray()).body();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(original));
            BufferedImage image = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.drawImage(picture, 0, 0, null);
            graphics.setColor(Color.BLACK);
            graphics.fillRect(image.getWidth() / 4, image.getHeight() / 4, image.getWidth() / 2, image.getHeight() / 2);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, url.substring(url.lastIndexOf('.') + 1).toLowerCase(), out);
            exchange.sendResponseHeaders(200, out.size());
            exchange.getResponseBody().write(out.toByteArray());
            exchange.close();
        });
        server.start();
    }
}
