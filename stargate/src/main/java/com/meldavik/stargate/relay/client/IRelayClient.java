package com.meldavik.stargate.relay.client;

import java.io.Closeable;

/**
 * Defines operations that will be supported by each relay
 * management client used by this application.
 *
 */
public interface IRelayClient extends Closeable {

    /**
     * Starts a relay.
     *
     * @param configuration Relay parameters
     * @return Relay group id
     */
    String addRelay(MessageTypes.RelayConfiguation configuration);

    /**
     * Refreshes a relay timeout
     *
     * @param group Relay group id
     */
    void refresh(String group);

    /**
     * Remove a relay
     *
     * @param group Relay group id
     */
    void removeGroup(String group);

    /**
     * Requests the relay service to reinitialize
     */
    void reinit();
}
