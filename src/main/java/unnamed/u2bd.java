package unnamed;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The request envelope that u2bc writes with Gson.
 */
final class u2bd {
    @SerializedName("path")
    private final String path;
    @SerializedName("method")
    private final String method;
    @SerializedName("headers")
    private final Map<String, String> headers;
    @SerializedName("body")
    private final String body;
    @SerializedName("padding")
    private final String padding;

    u2bd(String path, String method, Map<String, String> headers, String body, String padding) {
        this.path = path;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.padding = padding;
    }
}
