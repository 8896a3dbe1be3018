package com.meldavik.stargate.rtsp.controller;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.net.HostAndPort;
import com.meldavik.stargate.relay.client.IRelayClient;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The controller's running state: the relay client, one connection per device, the client sessions
 * by id and which client sessions use which device.
 */
public class ControllerContext {

    private final IRelayClient relayClient;
    private final ConcurrentMap<HostAndPort, DeviceConnection> deviceConnections = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, ClientSession> clientSessions = new ConcurrentHashMap<>();
    private final ConcurrentMap<HostAndPort, Set<String>> deviceClientSessionIds = new ConcurrentHashMap<>();

    public ControllerContext(final IRelayClient relayClient) {
        this.relayClient = Preconditions.checkNotNull(relayClient);
    }

    public IRelayClient getRelayClient() {
        return relayClient;
    }

    /**
     * Returns the device's connection, creating it on first use; a new connection registers itself
     * through {@link #addDeviceConnection}. Synchronized so two first requests make one connection.
     */
    public synchronized DeviceConnection getDeviceConnection(final HostAndPort deviceEndpoint) {
        Preconditions.checkNotNull(deviceEndpoint);
        DeviceConnection connection = deviceConnections.get(deviceEndpoint);
        return connection != null ? connection : new DeviceConnection(deviceEndpoint, this);
    }

    void addDeviceConnection(final HostAndPort deviceEndpoint, final DeviceConnection connection) {
        deviceConnections.put(Preconditions.checkNotNull(deviceEndpoint), Preconditions.checkNotNull(connection));
    }

    void addClientSession(final ClientSession clientSession) {
        clientSessions.put(clientSession.getSessionId(), clientSession);
    }

    public Optional<ClientSession> getClientSession(final String clientSessionId) {
        return Optional.ofNullable(clientSessions.get(Preconditions.checkNotNull(clientSessionId)));
    }

    /**
     * Removes the session and drops its id from the device it was registered for.
     */
    public void removeClientSession(final String clientSessionId) {
        Preconditions.checkNotNull(clientSessionId);
        Optional.ofNullable(clientSessions.remove(clientSessionId)).ifPresent(ClientSession::stopExpiry);
        deviceClientSessionIds.values().forEach(ids -> ids.remove(clientSessionId));
    }

    public void registerClientSessionIdForDevice(final HostAndPort deviceEndpoint, final String clientSessionId) {
        Preconditions.checkNotNull(clientSessionId);
        deviceClientSessionIds.computeIfAbsent(Preconditions.checkNotNull(deviceEndpoint),
                endpoint -> ConcurrentHashMap.newKeySet()).add(clientSessionId);
    }

    /**
     * @return a copy of the ids of the client sessions using the device, empty when none do
     */
    public Set<String> getClientSessionIdsForDevice(final HostAndPort deviceEndpoint) {
        return ImmutableSet.copyOf(deviceClientSessionIds.getOrDefault(deviceEndpoint, ImmutableSet.of()));
    }
}
