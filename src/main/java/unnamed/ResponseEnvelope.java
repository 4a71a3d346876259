package unnamed;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The response envelope that EnvelopeCodec reads with Gson.
 */
final class ResponseEnvelope {
    @SerializedName("headers")
    private Map<String, String> headers;
    @SerializedName("body")
    private String body;
    @SerializedName("code")
    private int code;

    Map<String, String> getHeaders() {
        return headers;
    }

    /** The body as Base64. */
    String getBody() {
        return body;
    }

    int getCode() {
        return code;
    }
}
