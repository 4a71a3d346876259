/*
 * Turns an OkHttp Request into a JSON RequestEnvelope string, and a JSON ResponseEnvelope string
 * back into an OkHttp Response, so that an HTTP exchange can travel as text. encodeRequest reads
 * the whole request body, Base64-encodes it, gets a random string from a helper class looked up by
 * name, and bundles it with the path, method and headers. decodeResponse reverses the body
 * encoding and restores the headers and status code. buildPath keeps its working URI and builder
 * in fields, which hold the last request's values between calls.
 */
package unnamed;

import com.google.gson.Gson;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Random;

import okio.Buffer;

import org.bouncycastle.util.encoders.Base64;

public final class EnvelopeCodec {
    
    /**
     * One Gson instance serves both directions.
     */
    private final Gson gson = new Gson();
    
    private URI uri;
    private StringBuilder pathBuilder;
    
    /**
     * Unpack a request, creating a string with the request to be sent to the
     * server.
     *
     * @param request the request to encode
     */
    //<editor-fold defaultstate="collapsed" desc="encodeRequest">
    public String encodeRequest(Request request) throws IOException {
        try {
            RequestBody body = request.body();
            byte[] content;
            // A request without a body is sent as an empty array, which Base64 encodes to an empty
            // string.
            if (body == null) {
                content = new byte[0];
            } else {
                Buffer buffer = new Buffer();
                body.writeTo(buffer);
                content = buffer.readByteArray();
            }
            String encodedContent = Base64.toBase64String(content);
            // the random string comes from the "con" helper class, looked up by reflection
            Object randomNumString;
            try {
                // The class returned by con$u6e5.ᵔ for "con" is instantiated with its no-argument
                // constructor. Reflection wraps the constructor's own failure, so the cause is
                // thrown instead of the wrapper.
                randomNumString = con$u6e5.ᵔ("con").getDeclaredConstructor(null).newInstance(null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            Random random = new Random();
            // nextInt(100) gives 0 to 99, so rand falls between 1 and 100 inclusive.
            int rand = ((random.nextInt(100)) + 1);
            String randomString;
            try {
                randomString = (String) con$u6e5.ᵔ("con").getMethod("\u02ca", int.class).invoke(randomNumString, rand);
            } catch (Throwable e) {
                throw e.getCause();
            }
            String url = buildPath(request.urlString());
            RequestEnvelope envelope = new RequestEnvelope(
                    url,
                    request.method(),
                    buildHeaders(request, body),
                    encodedContent,
                    randomString);
            return gson.toJson(envelope);
        } catch (Throwable thrown) {
            // Lets checked throwables pass out unchanged despite the catch-all. rethrow never
            // returns, and the throw keyword only satisfies the compiler.
            throw rethrow(thrown);
        }
    }
    //</editor-fold>

    /**
     * Builds the path of the route, with query and fragment if present
     *
     * @param url the URL of the request
     */
    //<editor-fold defaultstate="collapsed" desc="buildPath">
    private String buildPath(String url) throws IOException {
        try {
            uri = new URI(url);
            // The raw forms keep escapes such as %26, so the server gets the parameters as sent.
            pathBuilder = new StringBuilder(uri.getRawPath());
            final String query = uri.getRawQuery();
            // An empty query is skipped so no bare "?" is added. For example, /a? gives /a.
            if (null != query && !"".equals(query)) {
                pathBuilder.append('?').append(query);
            }
            final String fragment = uri.getRawFragment();
            if (null != fragment && !"".equals(fragment)) {
                pathBuilder.append('#').append(fragment);
            }
            return pathBuilder.toString();
        } catch (URISyntaxException ex) {
            // A malformed URL becomes the IOException the method declares, with the original
            // exception kept as the cause.
            throw new IOException(decode((byte) STRING_TABLE[27], (byte) STRING_TABLE[49], (byte) -STRING_TABLE[5]).intern(), ex);
        }
    }
    //</editor-fold>

    /**
     * Construct a list containing all headers of the initial request.
     *
     * @param request
     * @param requestBody
     * @return HashMap of headers
     */
    //<editor-fold defaultstate="collapsed" desc="buildHeaders">
    private static HashMap buildHeaders(Request request, RequestBody requestBody) {
        final Headers headers = request.headers();
        final HashMap listHeaders = new HashMap();
        for (int idx = 0; idx < headers.size(); idx++) {
            // Headers.get returns the last value for a name, and put keeps one entry per name, so
            // a header sent several times is reduced to one value.
            listHeaders.put(headers.name(idx), headers.get(headers.name(idx)));
        }
        if (requestBody != null && requestBody.contentType() != null) {
            // The body's content type is added under a key built by decode, replacing any header
            // already stored under that key.
            listHeaders.put(decode((byte) (STRING_TABLE[45] - 1), (byte) (STRING_TABLE[22] + 1), (byte) -STRING_TABLE[1]).intern(), requestBody.contentType().toString());
        }
        return listHeaders;
    }
    //</editor-fold>

    /**
     * Construct a Response object based on the response from the server
     *
     * @param response the JSON response from the server
     * @param request
     * @return Response object
     */
    //<editor-fold defaultstate="collapsed" desc="decodeResponse">
    public Response decodeResponse(String response, Request request) {
        // The response JSON must match ResponseEnvelope, whose header map becomes the Response
        // headers.
        final ResponseEnvelope envelope = gson.fromJson(response, ResponseEnvelope.class);
        final Headers headers = Headers.of(envelope.getHeaders());
        // Reads the same decode-built header name that buildHeaders writes. When that header is
        // missing or empty, a fallback built by another decode call is used.
        String mediaType = headers.get(decode((byte) (STRING_TABLE[45] - 1), (byte) (STRING_TABLE[22] + 1), (byte) -STRING_TABLE[1]).intern());
        if (null == mediaType || "".equals(mediaType)) {
            mediaType = decode((byte) (STRING_TABLE[22] + 1), (byte) (STRING_TABLE[22] + 1 | 0xc), (byte) (STRING_TABLE[22] + 1)).intern();
        }
        ResponseBody body;
        // A null or empty body gives an empty ResponseBody. Otherwise the Base64 text is decoded
        // back to the original bytes.
        if (null == envelope.getBody() || "".equals(envelope.getBody())) {
            body = ResponseBody.create(MediaType.parse(mediaType), "");
        } else {
            body = ResponseBody.create(MediaType.parse(mediaType), Base64.decode(envelope.getBody()));
        }
        // The envelope carries only the code, headers and body, so the message is empty and the
        // protocol is fixed at HTTP/1.1.
        return new Response.Builder()
                .headers(headers)
                .body(body)
                .code(envelope.getCode())
                .message("")
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .build();
    }
    //</editor-fold>

    private static final byte[] STRING_TABLE = {10, -5, 72, -85, 13, -2, -6, -5, -8, -4, 17, -13, 4, -3, -65, 62, -14, 15, -17, 13, -73, 68, -1, -4, -15, -6, 10, 23, -15, -1, 8, -9, -71, 82, -7, -81, 78, -17, 15, -1, -16, -71, 51, -5, -11, 42, -3, 4, -17, 7, 4, -73, 37, 35, -11, -13};

    /**
     * Produces lengthKey plus 12 bytes. The first byte is 97 minus value times 6, and each later
     * byte adds the next table entry, starting at index key plus 4, plus 2.
     */
    private static String decode(byte key, short lengthKey, byte value) {
        int length = lengthKey;
        int stringTableIndex = key;
        final byte[] stringTable = STRING_TABLE;
        length += 12;
        stringTableIndex += 4;
        int decodeKey = 97 - value * 6;
        int index = -1;
        final byte[] decodedString = new byte[length];
        length--;
        while (true) {
            index++;
            decodedString[index] = (byte) decodeKey;
            if (index == length) {
                return new String(decodedString, 0);
            }
            byte step = stringTable[stringTableIndex];
            stringTableIndex++;
            decodeKey = decodeKey + step + 2;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

}
