package com.meldavik.stargate.media.rtsp.client;

import com.google.common.base.Preconditions;
import com.meldavik.stargate.media.Credentials;

/**
 * The answer to a server's authentication challenge: generates the Authorization header value for
 * each request. Made by {@link AuthenticationChallenge#parse}.
 */
public abstract class ChallengeReponse {

    public enum Type {
        Basic, Digest
    }

    private final Credentials credentials;
    private final String realm;

    protected ChallengeReponse(Credentials credentials, String realm) {
        this.credentials = Preconditions.checkNotNull(credentials);
        this.realm = realm;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    /**
     * The realm of the challenge; null when a Basic challenge named none.
     */
    public String getRealm() {
        return realm;
    }

    public abstract Type getType();

    /**
     * @return the Authorization header value for a request of this method and URI
     */
    public abstract String generate(String method, String uri) throws RtspClientException;

}
