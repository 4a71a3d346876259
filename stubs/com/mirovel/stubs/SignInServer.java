/*
 * A stand-in for the maker's sign-in server, which can't be had here: a small working OAuth 2
 * server on 127.0.0.1 (MockWebServer) for the tests and the example. It registers clients, issues
 * and checks tokens, signs ID tokens with its own RSA key and serves that key, revokes, serves a
 * client config, agrees session keys and answers the encrypted envelope. Header names and the path
 * of the envelope are the client's hidden strings: they are taken from each request.
 */
package com.mirovel.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

import unnamed.KeySpecs;
import unnamed.EncryptedPayload;
import unnamed.PayloadCipher;

public final class SignInServer extends Dispatcher {
    public final MockWebServer server = new MockWebServer();
    private final Set<String> applications;
    private final Set<String> scopes;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, BigInteger> sessions = new ConcurrentHashMap<>();
    private KeyPair signingKey;
    private KeyPair publishedKey;

    /** A server that registers the given app and grants the given scopes. */
    public SignInServer(String application, String... scopes) {
        this.applications = new HashSet<>(Arrays.asList(application));
        this.scopes = new HashSet<>(Arrays.asList(scopes));
        rollKey(true);
        server.setDispatcher(this);
    }

    public String start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return url();
    }

    public String url() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    /** A new signing key; unpublished, the key set keeps the old one, so its tokens are a stranger's. */
    public void rollKey(boolean publish) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            signingKey = generator.generateKeyPair();
            if (publish) {
                publishedKey = signingKey;
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user signs in at the authorization page: a code for this client and redirect URI. */
    public String issueCode(String clientId, String redirectUri) {
        String code = hex(16);
        codes.put(code, new String[]{clientId, redirectUri});
        return code;
    }

    public boolean isActive(String accessToken) {
        return accessTokens.containsKey(accessToken);
    }

    public boolean hasSession(String sessionId) {
        return sessions.containsKey(sessionId);
    }

    /** Forgets all sessions, as a restarted server would. */
    public void forgetSessions() {
        sessions.clear();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        return handle(request.getMethod(), request.getPath(), request.getHeaders(), request.getBody().readByteArray());
    }

    private MockResponse handle(String method, String path, Headers headers, byte[] body) {
        if (!path.startsWith("/oauth/")) {
            return envelope(headers, body);
        }
        Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
        if (path.equals("/oauth/register")) {
            return register(form);
        }
        if (path.equals("/oauth/session")) {
            return agree(body);
        }
        if (method.equals("GET") && path.startsWith("/oauth/jwk/")) {
            return json(200, new JWKSet(new RSAKey.Builder((RSAPublicKey) publishedKey.getPublic()).keyUse(KeyUse.SIGNATURE).build())
                    .toString());
        }
        String clientId = authenticate(headers.get("Authorization"));
        if (clientId == null) {
            return error(401, "invalid_client");
        }
        if (path.equals("/oauth/token")) {
            return token(clientId, form);
        }
        if (path.equals("/oauth/revoke")) {
            String token = form.get("token");
            if (token != null && clientId.equals(accessTokens.get(token))) {
                accessTokens.remove(token);
            }
            return json(200, "{}");
        }
        if (path.equals("/oauth/revoke/client")) {
            accessTokens.values().removeIf(clientId::equals);
            refreshTokens.values().removeIf(clientId::equals);
            return json(200, "{}");
        }
        if (path.equals("/oauth/client/" + clientId + "/config")) {
            return json(200, "{\"config\":{\"pin_policy\":{\"name\":\"default\",\"black_list\":[\"0000\",\"1234\"],"
                    + "\"max_similar_digits\":2,\"sequences_allowed\":false}}}");
        }
        return error(404, "invalid_request");
    }

    private MockResponse register(Map<String, String> form) {
        if (form.get("app_identifier") == null || form.get("app_platform") == null) {
            return error(400, "invalid_client_metadata");
        }
        if (!applications.contains(form.get("app_identifier"))) {
            return error(403, "unapproved_software_statement");
        }
        String clientId = hex(8);
        String secret = hex(16);
        clients.put(clientId, secret);
        JsonObject answer = new JsonObject();
        answer.addProperty("client_id", clientId);
        answer.addProperty("client_secret", secret);
        answer.addProperty("issuer", url());
        answer.addProperty("token_endpoint", url() + "/oauth/token");
        answer.addProperty("jwks_uri", url() + "/oauth/jwk/" + clientId + ".jwks");
        answer.addProperty("id_token_signed_response_alg", "RS256");
        return json(201, answer.toString());
    }

    private MockResponse token(String clientId, Map<String, String> form) {
        String grantType = form.get("grant_type");
        if (grantType == null) {
            return error(400, "invalid_request");
        }
        switch (grantType) {
            case "client_credentials":
                String scope = form.get("scope");
                if (scope == null || !scopes.containsAll(Arrays.asList(scope.split(" ")))) {
                    return error(400, "invalid_scope");
                }
                return tokens(clientId, false, false);
            case "authorization_code":
                if (form.get("code") == null || form.get("redirect_uri") == null) {
                    return error(400, "invalid_request");
                }
                String[] code = codes.remove(form.get("code"));
                if (code == null || !code[0].equals(clientId) || !code[1].equals(form.get("redirect_uri"))) {
                    return error(400, "invalid_grant");
                }
                return tokens(clientId, true, true);
            case "refresh_token":
                String refreshToken = form.get("refresh_token");
                if (refreshToken == null) {
                    return error(400, "invalid_request");
                }
                if (!clientId.equals(refreshTokens.get(refreshToken.toUpperCase()))) {
                    return error(400, "invalid_grant");
                }
                return json(200, tokenBody(clientId, refreshToken.toUpperCase(), null));
            default:
                return error(400, "unsupported_grant_type");
        }
    }

    private MockResponse tokens(String clientId, boolean withRefreshToken, boolean withIdToken) {
        String refreshToken = null;
        if (withRefreshToken) {
            refreshToken = hex(32);
            refreshTokens.put(refreshToken, clientId);
        }
        return json(200, tokenBody(clientId, refreshToken, withIdToken ? idToken(clientId) : null));
    }

    private String tokenBody(String clientId, String refreshToken, String idToken) {
        String accessToken = hex(20);
        accessTokens.put(accessToken, clientId);
        JsonObject answer = new JsonObject();
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("access_token", accessToken);
        answer.addProperty("refresh_token", refreshToken);
        answer.addProperty("expires_in", 3600);
        answer.addProperty("id_token", idToken);
        return answer.toString();
    }

    private String idToken(String clientId) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", url());
        claims.addProperty("sub", "user");
        claims.addProperty("aud", clientId);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + 3600);
        JWSObject jws = new JWSObject(new JWSHeader(JWSAlgorithm.RS256), new Payload(claims.toString()));
        try {
            jws.sign(new RSASSASigner((RSAPrivateKey) signingKey.getPrivate()));
        } catch (JOSEException e) {
            throw new IllegalStateException(e);
        }
        return jws.serialize();
    }

    private MockResponse agree(byte[] body) {
        try {
            byte[] clientKey = Base64.getDecoder().decode(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("public_key").getAsString());
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair keyPair = generator.generateKeyPair();
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(clientKey)), true);
            String sessionId = hex(16);
            sessions.put(sessionId, new BigInteger(1, agreement.generateSecret()));
            JsonObject answer = new JsonObject();
            answer.addProperty("public_key", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
            answer.addProperty("session_id", sessionId);
            return json(200, answer.toString());
        } catch (GeneralSecurityException | RuntimeException e) {
            return error(400, "invalid_request");
        }
    }

    /** Opens the envelope with the session's key, answers the request inside and seals the answer. */
    private MockResponse envelope(Headers headers, byte[] body) {
        String sessionHeader = null;
        for (String name : headers.names()) {
            if (sessions.containsKey(headers.get(name))) {
                sessionHeader = name;
            }
        }
        if (sessionHeader == null) {
            return error(410, "invalid_request");
        }
        String sessionId = headers.get(sessionHeader);
        SecretKeySpec key;
        try {
            key = KeySpecs.createKeySpec(sessions.get(sessionId), sessionId);
        } catch (GeneralSecurityException e) {
            return error(500, "server_error");
        }
        for (String ivHeader : headers.names()) {
            try {
                JsonObject inner = JsonParser.parseString(PayloadCipher.decrypt(EncryptedPayload.of(body,
                        headers.get(ivHeader)), key)).getAsJsonObject();
                Map<String, String> innerHeaders = new HashMap<>();
                for (Map.Entry<String, com.google.gson.JsonElement> header : inner.getAsJsonObject("headers").entrySet()) {
                    innerHeaders.put(header.getKey(), header.getValue().getAsString());
                }
                MockResponse answer = handle(inner.get("method").getAsString(), inner.get("path").getAsString(), Headers.of(innerHeaders),
                        Base64.getDecoder().decode(inner.get("body").getAsString()));
                JsonObject sealed = new JsonObject();
                JsonObject answerHeaders = new JsonObject();
                answerHeaders.addProperty("Content-Type", "application/json");
                sealed.add("headers", answerHeaders);
                sealed.addProperty("body", Base64.getEncoder().encodeToString(answer.getBody().readByteArray()));
                sealed.addProperty("code", Integer.parseInt(answer.getStatus().split(" ")[1]));
                EncryptedPayload payload = PayloadCipher.encrypt(sealed.toString(), key);
                return new MockResponse().setHeader(sessionHeader, sessionId).setHeader(ivHeader, payload.getIvHeader())
                        .setBody(new okio.Buffer().write(payload.getData()));
            } catch (GeneralSecurityException | RuntimeException notThisHeader) {
                // not the IV, or not this session's key: try the next header
            }
        }
        return error(400, "invalid_request");
    }

    private String authenticate(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getUrlDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 && credentials[1].equals(clients.get(credentials[0])) ? credentials[0] : null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return String.format("%0" + (2 * bytes) + "X", new BigInteger(1, value));
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    private static MockResponse error(int code, String error) {
        return json(code, "{\"error\":\"" + error + "\"}");
    }
}
