/*
 * Turns the value of a WWW-Authenticate header into a ChallengeReponse that can build the
 * Authorization header for later requests. parse splits the scheme name from its parameters at the
 * first space, strips every double quote, splits the rest on commas and hands the pieces to
 * KeyValueParser. It then picks Basic or Digest by the case-insensitive scheme name, and Digest
 * checks go through handleDigest. BasicAuthResponse encodes username:password in Base64, while
 * DigestAuthResponse keeps the challenge's nonce, domain, opaque and stale values and computes an
 * MD5 response for each method and URI.
 */
package com.meldavik.stargate.media.rtsp.client;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.meldavik.stargate.media.Credentials;
import com.meldavik.stargate.media.util.KeyValueParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.net.util.Base64;

/**
 * Holds only static factory code; the private constructor keeps it from being instantiated.
 */
public class AuthenticationChallenge {
    private static final String BASIC = "basic";
    private static final String DIGEST = "digest";

    private AuthenticationChallenge() { }

    /**
     * Parse WWW-Authenticate headers and initialize a valid ChallengeReponse authentication handler.
     *
     * @param creds user credentials
     * @param wwwAuthValue an Optional value of the WWW-Authenticate header response; if value is empty, BasicAuth is
     *                     assumed
     * @return a ChallengeResponse handler
     * @throws RtspClientException if wwwAuthValue is malformed or names an unknown challenge type
     */
    public static ChallengeReponse parse(Credentials creds, Optional<String> wwwAuthValue)
                                                                                     throws RtspClientException {
        Preconditions.checkNotNull(creds);
        Preconditions.checkNotNull(wwwAuthValue);

        // With no header at all, Basic is chosen with an empty realm.
        if (!wwwAuthValue.isPresent()) {
            return new BasicAuthResponse(creds, "");
        }

        // The first space ends the scheme name: for `Digest realm="r", nonce="n"` idx is 6, so
        // challenge is "Digest".
        int idx = wwwAuthValue.get().indexOf(" ");

        // A header with no space, such as a bare "Basic", is rejected here even though the scheme
        // is known.
        if (idx == -1) {
            throw new RtspClientException(String.format("Malformed WWW-Authenticate header '%s'", wwwAuthValue.get()));
        }

        String challenge = wwwAuthValue.get().substring(0, idx);
        //remove quotes for ease of parsing
        String args = wwwAuthValue.get().substring(idx+1).replace("\"", "");
        // Each trimmed piece, such as realm=r, goes to KeyValueParser; for the example above args
        // is `realm=r, nonce=n`.
        ImmutableMap<String, String> params = KeyValueParser.parse(Splitter.on(',').trimResults().split(args));
        // Lower-casing lets "Basic", "BASIC" and "basic" all match the lowercase constants.
        switch (challenge.toLowerCase()) {
            case BASIC:
                // ImmutableMap.get returns null when the header carried no realm parameter.
                return new BasicAuthResponse(creds, params.get("realm"));
            case DIGEST:
                return handleDigest(creds, params);
            default:
                throw new RtspClientException(
                        String.format("Unknown authentication challenge type '%s'", challenge));
        }
    }

    /**
     * Checks the Digest parameters and builds a DigestAuthResponse, always with the MD5 algorithm.
     */
    private static ChallengeReponse handleDigest(Credentials creds, Map<String, String> params)
                                                                                 throws RtspClientException {
        String realm = params.get("realm");
        String nonce = params.get("nonce");
        String algo = params.get("algorithm");

        // Both realm and nonce must be present and non-empty, since generate hashes both.
        if (realm == null || realm.isEmpty() || nonce == null || nonce.isEmpty()) {
            throw new RtspClientException(
                    "Malformed WWW-Authenticate header, must contain both realm and nonce parameters");
        }
        // A missing algorithm counts as MD5, and "MD5" matches in any case; any other value, such
        // as "MD5-sess", is rejected.
        if (algo != null && !algo.toLowerCase().equals("md5")) {
            throw new RtspClientException("Only the MD5 algorithm for RTSP Digest authentication is supported");
        }

        // domain and opaque may be null here and become empty Optionals in the constructor; stale
        // is true only when its value parses as "true" in any case.
        return new DigestAuthResponse(creds, realm, params.get("domain"),
                nonce, params.get("opaque"), DigestAuthResponse.Algorithm.MD5,
                params.containsKey("stale") ? Boolean.parseBoolean(params.get("stale")) : false);
    }

    static class BasicAuthResponse extends ChallengeReponse {
        BasicAuthResponse(Credentials creds, String realm) {
            super(creds, realm);
        }

        @Override
        public Type getType() {
            return Type.Basic;
        }

        @Override
        public String generate(String method, String uri) throws RtspClientException {
            final Credentials creds = getCredentials();
            // The method and URI are ignored, so every request gets the same header: username "a"
            // and password "b" give "a:b", bytes 61 3A 62, and "Basic YTpi".
            final String auth = String.format("%s:%s", creds.getUsername(), creds.getPassword());
            return String.format("Basic %s", Base64.encodeBase64StringUnChunked(auth.getBytes(StandardCharsets.UTF_8)));
        }

    }

    static class DigestAuthResponse extends ChallengeReponse {
        /**
         * handleDigest only ever passes MD5, and generate does not read the algorithm.
         */
        public enum Algorithm {
            MD5, MD5_SESS, TOKEN, UNDEFINED
        };

        private String nonce;
        private boolean stale;
        private Algorithm algo;
        private Optional<String> domain;
        private Optional<String> opaque;

        DigestAuthResponse(Credentials creds, String realm, String domain, String nonce, String opaque,
                Algorithm algorithm, boolean stale) {
            super(creds, realm);
            this.stale = stale;
            this.algo = algorithm;
            // A null nonce fails here at once instead of later inside generate.
            this.nonce = Preconditions.checkNotNull(nonce);
            this.domain = Optional.ofNullable(domain);
            this.opaque = Optional.ofNullable(opaque);
        }

        @Override
        public Type getType() {
            return Type.Digest;
        }

        public Optional<String> getDomain() {
            return domain;
        }

        public String getNonce() {
            return nonce;
        }

        public Algorithm getAlgorithm() {
            return algo;
        }

        public Optional<String> getOpaque() {
            return opaque;
        }

        public boolean getStale() {
            return stale;
        }

        @Override
        public String generate(String method, String uri) throws RtspClientException {
            Preconditions.checkNotNull(method);
            Preconditions.checkNotNull(uri);
            final Credentials creds = getCredentials();
            // The response is MD5(HA1:nonce:HA2), where HA1 = MD5(username:realm:password) and HA2
            // = MD5(method:uri), each as lowercase hex.
            final String ha1 = DigestUtils.md5Hex(String.format("%s:%s:%s",
                    creds.getUsername(), getRealm(), creds.getPassword()));
            final String ha2 = DigestUtils.md5Hex(String.format("%s:%s", method, uri));
            final String response = DigestUtils.md5Hex(String.format("%s:%s:%s", ha1, nonce, ha2));
            // Every value is quoted; domain and opaque are echoed only if the challenge had them,
            // and stale and algorithm are never sent back.
            final StringBuilder sb = new StringBuilder("Digest");
            sb.append(" username=\"").append(creds.getUsername()).append("\"");
            sb.append(", realm=\"").append(getRealm()).append("\"");
            sb.append(", nonce=\"").append(nonce).append("\"");
            if (domain.isPresent()) {
                sb.append(", domain=\"").append(domain.get()).append("\"");
            }
            if (opaque.isPresent()) {
                sb.append(", opaque=\"").append(opaque.get()).append("\"");
            }
            sb.append(", uri=\"").append(uri).append("\"");
            sb.append(", response=\"").append(response).append("\"");
            return sb.toString();
        }

    }

}
