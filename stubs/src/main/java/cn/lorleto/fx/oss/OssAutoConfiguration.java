// Stand-in for the maker's library cn.lorleto.fx: makes the OssTemplate bean as the library's starter would.
package cn.lorleto.fx.oss;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
public class OssAutoConfiguration {
    @Bean
    public OssTemplate ossTemplate(@Value("${oss.root}") Path root,
                                   @Value("${oss.base-url}") String baseUrl) {
        return new OssTemplate(root, baseUrl);
    }
}
