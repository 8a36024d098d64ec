package org.calritor.pcscf.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterRequest extends SubscribeRequest {
    // RFC 3261 10.2.1: registrations without an expiry last one hour
    private static final int DEFAULT_EXPIRES = 3600;

    public RegisterRequest(String sipMessage) {
        super(sipMessage);
    }

    // Expires header first, then the expires= parameter of the Contact
    public int getExpiresValue() {
        String expires = getHeader("Expires");
        if (!expires.isEmpty()) {
            return Integer.parseInt(expires);
        }
        Matcher matcher = Pattern.compile("expires=(\\d+)").matcher(getContact());
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : DEFAULT_EXPIRES;
    }

    public boolean isDeregister() {
        return getExpiresValue() == 0;
    }
}
