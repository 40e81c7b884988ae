// Stand-in for the maker's library cn.lorleto.fx, which can't be had: only what this project calls.
package cn.lorleto.fx.oss;

import java.net.URI;

public class PutObjectResult {
    private final URI accessUri;

    public PutObjectResult(URI accessUri) {
        this.accessUri = accessUri;
    }

    public URI getAccessUri() {
        return accessUri;
    }
}
