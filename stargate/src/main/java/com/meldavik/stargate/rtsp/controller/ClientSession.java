package com.meldavik.stargate.rtsp.controller;

import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client's RTSP session with the proxy. It adds itself to the controller context and removes
 * itself again when it is not refreshed within its timeout.
 */
public class ClientSession {

    private static final Logger LOG = LoggerFactory.getLogger(ClientSession.class);

    /**
     * Used when the device gives no timeout; RTSP's default session timeout.
     */
    private static final long DEFAULT_SESSION_TIMEOUT_SECONDS = 60;

    private static final ScheduledExecutorService EXPIRY_EXECUTOR = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("client-session-expiry-%d").setDaemon(true).build());

    private final HostAndPort clientEndpoint;
    private final long sessionTimeoutSeconds;
    private final ControllerContext controllerContext;
    /**
     * A UUID: only [0-9a-zA-Z-] characters, as Transform expects of session ids.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private volatile Optional<String> relayGroupToken = Optional.empty();
    private ScheduledFuture<?> expiry;

    public ClientSession(final HostAndPort clientEndpoint, final ControllerContext controllerContext) {
        this(clientEndpoint, DEFAULT_SESSION_TIMEOUT_SECONDS, controllerContext);
    }

    public ClientSession(final HostAndPort clientEndpoint, final long sessionTimeoutSeconds,
                         final ControllerContext controllerContext) {
        Preconditions.checkArgument(sessionTimeoutSeconds > 0, "Session timeout must be positive");
        this.clientEndpoint = Preconditions.checkNotNull(clientEndpoint);
        this.sessionTimeoutSeconds = sessionTimeoutSeconds;
        this.controllerContext = Preconditions.checkNotNull(controllerContext);
        controllerContext.addClientSession(this);
        restartExpiry();
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getSessionTimeoutSeconds() {
        return sessionTimeoutSeconds;
    }

    public Optional<String> getRelayGroupToken() {
        return relayGroupToken;
    }

    public void setRelayGroupToken(final String relayGroupToken) {
        this.relayGroupToken = Optional.ofNullable(relayGroupToken);
    }

    /**
     * Restarts the session timeout and refreshes the relay group at the relay service, whose relays
     * would otherwise expire 3 seconds after the session's first timeout.
     */
    public void refresh() {
        restartExpiry();
        if (relayGroupToken.isPresent()) {
            controllerContext.getRelayClient().refresh(relayGroupToken.get());
        }
    }

    private synchronized void restartExpiry() {
        stopExpiry();
        expiry = EXPIRY_EXECUTOR.schedule(() -> {
            LOG.info("Client session {} of {} expired after {} seconds.", sessionId, clientEndpoint, sessionTimeoutSeconds);
            controllerContext.removeClientSession(sessionId);
        }, sessionTimeoutSeconds, TimeUnit.SECONDS);
    }

    synchronized void stopExpiry() {
        if (expiry != null) {
            expiry.cancel(false);
        }
    }
}
