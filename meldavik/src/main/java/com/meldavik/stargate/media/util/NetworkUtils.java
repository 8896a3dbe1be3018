package com.meldavik.stargate.media.util;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

/**
 * Static helpers only; no instances.
 */
public final class NetworkUtils {

  /**
   * Privatized constructor just so no one tries to construct an instance.
   */
  private NetworkUtils() {
  }

  /**
   * Finds the local interface an IP multicast group will send as.
   *
   * @param multicastGroup
   *          valid multicast IP
   * @return Interface that will be used for communication
   */
  public static NetworkInterface findMulticastInterface(String multicastGroup) throws IOException {
    final InetAddress groupAddress = InetAddress.getByName(multicastGroup);
    // The name is resolved first, so an unknown host throws UnknownHostException. A non-multicast
    // address throws IllegalArgumentException.
    Preconditions.checkArgument(groupAddress.isMulticastAddress());
    try (MulticastSocket multicastSocket = new MulticastSocket();) {
      multicastSocket.joinGroup(groupAddress);
      // The interface is read while the group is joined; try-with-resources closes the socket
      // afterwards.
      final NetworkInterface multicastNic = multicastSocket.getNetworkInterface();
      multicastSocket.leaveGroup(groupAddress);
      return multicastNic;
    }
  }

}
