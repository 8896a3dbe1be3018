package com.meldavik.stargate.media;

import com.google.common.base.Preconditions;

/**
 * A user name and password for authenticating to a device.
 */
public final class Credentials {

    private final String username;
    private final String password;

    public Credentials(String username, String password) {
        this.username = Preconditions.checkNotNull(username);
        this.password = Preconditions.checkNotNull(password);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The password is left out.
     */
    @Override
    public String toString() {
        return "Credentials[" + username + "]";
    }

}
