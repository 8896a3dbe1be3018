// Replacement for jSDP (net.sourceforge.jsdp), which no registry serves: only what Stargate calls.
package net.sourceforge.jsdp;

/**
 * "c=<network type> <address type> <address>[/ttl[/count]]". The address is given without the
 * TTL and count, which are written back as they came.
 */
public class Connection extends Field {

    private final String networkType, addressType, address, suffix;

    private Connection(String networkType, String addressType, String address, String suffix) {
        super('c', null);
        this.networkType = networkType;
        this.addressType = addressType;
        this.address = address;
        this.suffix = suffix;
    }

    /**
     * @param line the line with or without its leading "c="
     */
    public static Connection parse(String line) throws SDPException {
        String[] parts = line.trim().replaceFirst("^c=", "").split("\\s+");
        if (parts.length != 3) {
            throw new SDPException("Invalid connection field: " + line);
        }
        int slash = parts[2].indexOf('/');
        return slash < 0 ? new Connection(parts[0], parts[1], parts[2], "")
                : new Connection(parts[0], parts[1], parts[2].substring(0, slash), parts[2].substring(slash));
    }

    public String getAddress() {
        return address;
    }

    public String getAddressType() {
        return addressType;
    }

    @Override
    public String getValue() {
        return networkType + " " + addressType + " " + address + suffix;
    }
}
