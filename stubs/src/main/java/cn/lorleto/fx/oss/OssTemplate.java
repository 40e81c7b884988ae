// Stand-in for the maker's library cn.lorleto.fx and the object storage server behind it, which can't be had:
// objects are files under a root folder, one folder a bucket type, served by any static file server at a base URL.
package cn.lorleto.fx.oss;

import cn.lorleto.fx.oss.emuns.BucketTypeEnum;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

public class OssTemplate {
    private final Path root;
    private final String baseUrl;

    public OssTemplate(Path root, String baseUrl) {
        this.root = root;
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public PutObjectResult putObject(BucketTypeEnum bucket, String path, byte[] bytes) throws IOException {
        Path file = file(bucket, path);
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
        return new PutObjectResult(getAccessUrl(bucket, path));
    }

    public boolean objectExist(BucketTypeEnum bucket, String path) {
        return Files.isRegularFile(file(bucket, path));
    }

    public URI getAccessUrl(BucketTypeEnum bucket, String path) {
        return URI.create(baseUrl + folder(bucket) + "/" + path);
    }

    private Path file(BucketTypeEnum bucket, String path) {
        return root.resolve(folder(bucket)).resolve(path);
    }

    private static String folder(BucketTypeEnum bucket) {
        return bucket.name().toLowerCase();
    }
}
