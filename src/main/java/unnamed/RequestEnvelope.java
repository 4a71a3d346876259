/*
 * Holds one outgoing request: the path, method, headers, body and padding. Gson serializes it
 * under the JSON names in the annotations. There are no getters, so the values are only read
 * through serialization.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The request envelope that EnvelopeCodec writes with Gson.
 */
final class RequestEnvelope {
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

    /**
     * Each argument is stored as given; the headers map is kept by reference, so later changes to
     * the caller's map appear in what is serialized.
     */
    RequestEnvelope(String path, String method, Map<String, String> headers, String body, String padding) {
        this.path = path;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.padding = padding;
    }
}
