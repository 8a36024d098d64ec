/*
 * Pairs a socket with an expires value, both set at construction and exposed only through getters,
 * so neither can be replaced afterwards.
 */
package org.calritor.pcscf.model;

import java.net.Socket;

public class UserSession {
    private final Socket socket;
    private final long expires;

    public UserSession(Socket socket, long expires) {
        this.socket = socket;
        this.expires = expires;
    }

    public Socket getSocket() {
        return socket;
    }

    public long getExpires() {
        return expires;
    }
}
