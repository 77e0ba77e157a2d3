/*
 * Answers each HTTPS request by its path under one issuer prefix, keeping registered clients, user
 * claims, refusing and locked users, and the codes and tokens it issued in concurrent maps. The
 * browser's authorize request gets a login page or a redirect carrying either a one-use code or an
 * error. The token endpoint trades a code or refresh token for new access and refresh tokens plus
 * an RS256 ID token, while the bearer and introspection endpoints look those tokens up and drop
 * expired ones. start must run before any request: it serves TLS with a certificate from the
 * shared authority, routes the JVM's https proxy here, and answers each CONNECT with a TLS
 * upgrade.
 */
package stubs;

import com.google.gson.Gson;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the identity provider: an HTTPS server on this machine that does the OpenID
 * Connect work from each request and its own state (registered clients, users, the signed-in
 * user, the codes and tokens it issued). The SDK's fixed hosts reach it through the JVM's https
 * proxy settings, which start() points at it; the JVM trusts its certificate authority.
 * ID tokens are RS256 JWTs signed with its own key, published at the JWKS endpoint.
 */
public final class IdpStandIn extends Dispatcher {
    public static final String PATH = "/openam/oauth2/IDP";
    /** What a user refusing the consent page sends back, as the IdP words it. */
    public static final String REFUSAL = "Resource Owner did not authorize the request";
    private static final Map<String, List<String>> CLAIMS_OF_SCOPE = new LinkedHashMap<>();

    static {
        CLAIMS_OF_SCOPE.put("profile", Arrays.asList("name", "given_name", "family_name"));
        for (String scope : new String[]{"email", "address", "company", "occupation", "manager",
                "department", "facility", "service", "other"}) {
            CLAIMS_OF_SCOPE.put(scope, Collections.singletonList(scope));
        }
    }

    private static final class Client {
        String secret;
        Set<String> redirectUris = new HashSet<>();
        Set<String> scopes = new HashSet<>();
    }

    private static final class Grant {
        String client;
        String user;
        String redirectUri;
        List<String> scopes;
        String nonce;
        long expiresAt;
    }

    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    private final Set<String> refusingUsers = ConcurrentHashMap.newKeySet();
    private final Set<String> lockedUsers = ConcurrentHashMap.newKeySet();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final HeldCertificate authority;
    private RSAKey signingKey;
    /** The user whose session the browser holds at the IdP, or null: the login page shows. */
    public volatile String signedInUser;
    public volatile long accessTokenLifetime = 3600;
    public volatile long codeLifetime = 60;
    public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * @param trusted false for an impostor: its certificate comes from another authority, which
     *                the JVM trusts but no pinned key verifies.
     */
    public IdpStandIn(boolean trusted) throws Exception {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        authority = authority(trusted ? "stubs.idp.ca" : "stubs.idp.other-ca");
        rotateKeys();
        for (int i = 1; i <= 9; i++) {
            registerClient("sncf.id.sandbox.app", "sncf.id.sandbox.app", "sncf-id-sandbox-" + i + "://oidc-redirect_uri",
                    "openid client_id profile email address company occupation manager department facility service other");
        }
        addUser("jdupont", "Jean Dupont", "jean.dupont@sncf.fr");
    }

    public void registerClient(String id, String secret, String redirectUri, String scopes) {
        Client client = clients.computeIfAbsent(id, k -> new Client());
        client.secret = secret;
        client.redirectUris.add(redirectUri);
        client.scopes.addAll(Arrays.asList(scopes.split(" ")));
    }

    public void addUser(String id, String name, String email) {
        Map<String, String> claims = new LinkedHashMap<>();
        claims.put("name", name);
        claims.put("given_name", name.split(" ")[0]);
        claims.put("family_name", name.substring(name.indexOf(' ') + 1));
        claims.put("email", email);
        claims.put("company", "SNCF");
        claims.put("department", "DSI");
        users.put(id, claims);
    }

    /** The user answers "no" on the consent page. */
    public void refuseConsent(String user) {
        refusingUsers.add(user);
    }

    /** An administrator locks the user's account. */
    public void lockAccount(String user) {
        lockedUsers.add(user);
    }

    /** An administrator revokes every access token issued so far. */
    public void revokeAccessTokens() {
        accessTokens.clear();
    }

    /** An administrator revokes every refresh token issued so far. */
    public void revokeRefreshTokens() {
        refreshTokens.clear();
    }

    /** A new signing key; tokens signed by the old one no longer find their key at the JWKS. */
    public void rotateKeys() throws JOSEException {
        signingKey = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate();
    }

    /** Starts the server and points the JVM's https proxy at it. */
    public IdpStandIn start() throws Exception {
        HeldCertificate serverCertificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("*.identity.example")
                .signedBy(authority)
                .build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(serverCertificate, authority.certificate())
                .addTrustedCertificate(authority("stubs.idp.ca").certificate())
                .build();
        server.useHttps(serverCertificates.sslSocketFactory(), true);
        server.requestClientAuth();
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(this);
        server.start();
        route();
        return this;
    }

    /** Points the JVM's https proxy at this server. */
    public void route() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** The certificate authority that the client certificates of transparent sign-in come from. */
    public static HeldCertificate authority() throws Exception {
        return authority("stubs.idp.ca");
    }

    /**
     * One certificate authority of each kind per JVM, parked in the system properties: Robolectric
     * loads these classes once per sandbox, and a second authority would break the first's trust.
     * The first call makes the JVM trust both.
     */
    private static synchronized HeldCertificate authority(String name) throws Exception {
        if (!System.getProperties().containsKey("stubs.idp.ca")) {
            HandshakeCertificates.Builder trusted = new HandshakeCertificates.Builder();
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            for (String ca : new String[]{"stubs.idp.ca", "stubs.idp.other-ca"}) {
                HeldCertificate held = new HeldCertificate.Builder().certificateAuthority(0)
                        .commonName(ca).rsa2048().build();
                System.getProperties().put(ca, new KeyStore.PrivateKeyEntry(held.keyPair().getPrivate(),
                        new Certificate[]{held.certificate()}));
                trustStore.setCertificateEntry(ca, held.certificate());
                trusted.addTrustedCertificate(held.certificate());
            }
            File file = File.createTempFile("stubs-idp-trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                trustStore.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted.build().sslSocketFactory());
        }
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) System.getProperties().get(name);
        X509Certificate certificate = (X509Certificate) entry.getCertificate();
        return new HeldCertificate(new KeyPair(certificate.getPublicKey(), entry.getPrivateKey()), certificate);
    }

    @Override
    public MockResponse peek() {
        // the tunnel that the proxy settings open turns to TLS after the CONNECT
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return peek();
        }
        String base = "https://" + request.getHeader("Host");
        HttpUrl url = HttpUrl.get(base + request.getPath());
        requests.add(request.getMethod() + " " + url);
        Map<String, String> form = new LinkedHashMap<>();
        if ("POST".equals(request.getMethod())) {
            HttpUrl body = HttpUrl.get("https://form/?" + request.getBody().readUtf8());
            for (String name : body.queryParameterNames()) form.put(name, body.queryParameter(name));
        }
        try {
            switch (url.encodedPath().replace(PATH, "")) {
                case "/.well-known/openid-configuration": return wellKnown(base + PATH);
                case "/authorize": return authorize(url);
                case "/access_token": return token(request, form, base + PATH);
                case "/userinfo": return userInfo(request, base + PATH);
                case "/tokeninfo": return tokenInfo(request);
                case "/introspect": return introspect(form);
                case "/connect/endSession": return endSession(url);
                case "/connect/jwk_uri": return json(200, new JWKSet(signingKey.toPublicJWK()).toJSONObject());
                case "/authforte/UI/Login": return authforte(request, url);
                default: return page(404, "Not found");
            }
        } catch (JOSEException e) {
            return page(500, e.toString());
        }
    }

    private MockResponse wellKnown(String issuer) {
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("issuer", issuer);
        document.put("authorization_endpoint", issuer + "/authorize");
        document.put("token_endpoint", issuer + "/access_token");
        document.put("userinfo_endpoint", issuer + "/userinfo");
        document.put("introspection_endpoint", issuer + "/introspect");
        document.put("end_session_endpoint", issuer + "/connect/endSession");
        document.put("jwks_uri", issuer + "/connect/jwk_uri");
        document.put("response_types_supported", Collections.singletonList("code"));
        document.put("id_token_signing_alg_values_supported", Collections.singletonList("RS256"));
        return json(200, document);
    }

    private MockResponse authorize(HttpUrl url) {
        Client client = clients.get(String.valueOf(url.queryParameter("client_id")));
        String redirectUri = url.queryParameter("redirect_uri");
        if (client == null || !client.redirectUris.contains(redirectUri)) {
            return page(400, "Unknown client or redirect URI");
        }
        HttpUrl.Builder back = HttpUrl.get("https://redirect/").newBuilder();
        if (url.queryParameter("state") != null) back.addQueryParameter("state", url.queryParameter("state"));
        List<String> scopes = Arrays.asList(String.valueOf(url.queryParameter("scope")).split(" "));
        String user = signedInUser;
        if (!"code".equals(url.queryParameter("response_type"))) {
            back.addQueryParameter("error", "unsupported_response_type");
        } else if (!client.scopes.containsAll(scopes)) {
            back.addQueryParameter("error", "invalid_scope").addQueryParameter("error_description", "Unknown/invalid scope(s)");
        } else if (user == null) {
            // Signing in here does less than a working login page: the form posts back to
            // authorize, which reads no form fields, so only authforte or setting signedInUser
            // signs a user in.
            return page(200, "<form method='post'>Login: <input name='username'> <input name='password'></form>");
        } else if (refusingUsers.contains(user)) {
            back.addQueryParameter("error", "access_denied").addQueryParameter("error_description", REFUSAL);
        } else if (lockedUsers.contains(user)) {
            back.addQueryParameter("error", "access_denied").addQueryParameter("error_description", "User account is locked");
        } else {
            Grant grant = new Grant();
            grant.client = url.queryParameter("client_id");
            grant.user = user;
            grant.redirectUri = redirectUri;
            grant.scopes = scopes;
            grant.nonce = url.queryParameter("nonce");
            grant.expiresAt = System.currentTimeMillis() + codeLifetime * 1000;
            String code = UUID.randomUUID().toString();
            codes.put(code, grant);
            back.addQueryParameter("code", code);
        }
        String query = back.build().encodedQuery();
        return redirect(redirectUri + (redirectUri.contains("?") ? "&" : "?") + query);
    }

    private MockResponse token(RecordedRequest request, Map<String, String> form, String issuer) throws JOSEException {
        String[] credentials = basicCredentials(request);
        Client client = credentials == null ? null : clients.get(credentials[0]);
        if (client == null || !client.secret.equals(credentials[1])) {
            return error(401, "invalid_client");
        }
        Grant grant;
        if ("authorization_code".equals(form.get("grant_type"))) {
            grant = live(codes.remove(String.valueOf(form.get("code"))));
            if (grant == null || !grant.redirectUri.equals(form.get("redirect_uri"))) {
                return error(400, "invalid_grant");
            }
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            grant = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
        } else {
            return error(400, "unsupported_grant_type");
        }
        if (grant == null || !grant.client.equals(credentials[0])) {
            return error(400, "invalid_grant");
        }
        Grant issued = new Grant();
        issued.client = grant.client;
        issued.user = grant.user;
        issued.redirectUri = grant.redirectUri;
        issued.scopes = grant.scopes;
        issued.nonce = grant.nonce;
        issued.expiresAt = System.currentTimeMillis() + accessTokenLifetime * 1000;
        grant = issued;
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, grant);
        refreshTokens.put(refreshToken, grant);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", accessToken);
        answer.put("refresh_token", refreshToken);
        answer.put("id_token", idToken(grant, issuer, false));
        answer.put("token_type", "Bearer");
        answer.put("scope", String.join(" ", grant.scopes));
        answer.put("expires_in", accessTokenLifetime);
        return json(200, answer);
    }

    private MockResponse userInfo(RecordedRequest request, String issuer) throws JOSEException {
        Grant grant = bearer(request);
        if (grant == null) {
            return error(401, "invalid_token");
        }
        Map<String, Object> claims = new LinkedHashMap<>(claims(grant));
        claims.put("id_token", idToken(grant, issuer, true));
        return json(200, claims);
    }

    private MockResponse tokenInfo(RecordedRequest request) {
        Grant grant = bearer(request);
        if (grant == null) {
            return error(401, "invalid_token");
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("access_token", request.getHeader("Authorization").substring("Bearer ".length()));
        info.put("client_id", grant.client);
        info.put("sub", grant.user);
        info.put("scope", grant.scopes);
        info.put("token_type", "Bearer");
        info.put("expires_in", (grant.expiresAt - System.currentTimeMillis()) / 1000);
        return json(200, info);
    }

    /**
     * RFC 7662 has the introspection endpoint require authorisation of its caller; this one checks
     * none and answers anyone who posts a token, giving inactive for unknown, revoked or expired
     * ones.
     */
    private MockResponse introspect(Map<String, String> form) {
        Grant grant = live(accessTokens.get(String.valueOf(form.get("token"))));
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("active", grant != null);
        if (grant != null) {
            info.put("client_id", grant.client);
            info.put("sub", grant.user);
            info.put("scope", String.join(" ", grant.scopes));
            info.put("exp", grant.expiresAt / 1000);
        }
        return json(200, info);
    }

    private MockResponse endSession(HttpUrl url) {
        signedInUser = null;
        String back = url.queryParameter("post_logout_redirect_uri");
        back = back != null ? back : url.queryParameter("goto");
        for (Client client : clients.values()) {
            if (client.redirectUris.contains(back)) return redirect(back);
        }
        return page(200, "Vous êtes déconnecté.");
    }

    /** The strong authentication page: signs in the user that the client certificate names. */
    private MockResponse authforte(RecordedRequest request, HttpUrl url) {
        List<Certificate> certificates = request.getHandshake() == null
                ? Collections.emptyList() : request.getHandshake().peerCertificates();
        if (certificates.isEmpty()) {
            return page(401, "Certificat client requis");
        }
        String subject = ((X509Certificate) certificates.get(0)).getSubjectX500Principal().getName();
        signedInUser = subject.replaceAll(".*CN=([^,]+).*", "$1");
        return redirect(url.queryParameter("goto"));
    }

    private Map<String, Object> claims(Grant grant) {
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("sub", grant.user);
        Map<String, String> known = users.getOrDefault(grant.user, Collections.emptyMap());
        for (String scope : grant.scopes) {
            for (String claim : CLAIMS_OF_SCOPE.getOrDefault(scope, Collections.emptyList())) {
                if (known.containsKey(claim)) claims.put(claim, known.get(claim));
            }
        }
        return claims;
    }

    private String idToken(Grant grant, String issuer, boolean withClaims) throws JOSEException {
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().issuer(issuer).subject(grant.user)
                .audience(grant.client).issueTime(new Date()).expirationTime(new Date(grant.expiresAt));
        if (grant.nonce != null && !grant.nonce.isEmpty()) claims.claim("nonce", grant.nonce);
        if (withClaims) claims(grant).forEach(claims::claim);
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(signingKey.getKeyID()).build(),
                claims.build());
        jwt.sign(new RSASSASigner(signingKey));
        return jwt.serialize();
    }

    private Grant bearer(RecordedRequest request) {
        String authorization = request.getHeader("Authorization");
        return authorization == null || !authorization.startsWith("Bearer ") ? null
                : live(accessTokens.get(authorization.substring("Bearer ".length())));
    }

    private static Grant live(Grant grant) {
        return grant != null && grant.expiresAt > System.currentTimeMillis() ? grant : null;
    }

    /**
     * RFC 6749 form-encodes the client id and secret before Base64; nothing is decoded here, so
     * only an id and secret without encoded characters match, and a secret sent in the form body
     * instead gets invalid_client.
     */
    private static String[] basicCredentials(RecordedRequest request) {
        String authorization = request.getHeader("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) return null;
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()));
        return credentials.contains(":") ? credentials.split(":", 2) : null;
    }

    private MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                .setBody(gson.toJson(body));
    }

    private MockResponse error(int code, String error) {
        return json(code, Collections.singletonMap("error", error));
    }

    private static MockResponse redirect(String location) {
        return new MockResponse().setResponseCode(302).setHeader("Location", location);
    }

    private static MockResponse page(int code, String html) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body>" + html + "</body></html>");
    }
}
