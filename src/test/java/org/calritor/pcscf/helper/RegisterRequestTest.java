/*
 * Builds REGISTER messages from header lines placed between the start line and a Content-Length of
 * 0, and checks the order in which RegisterRequest picks the expiry.
 */
package org.calritor.pcscf.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RegisterRequestTest {

    private static RegisterRequest register(String... headers) {
        return new RegisterRequest("REGISTER sip:ims.mnc001.mcc001.3gppnetwork.org SIP/2.0\r\n"
                + String.join("\r\n", headers) + "\r\nContent-Length: 0\r\n\r\n");
    }

    @Test
    void expiryComesFromHeaderThenContactThenDefault() {
        // With both present, the Expires header wins: 600 is chosen over the Contact's 300.
        RegisterRequest header = register("Contact: <sip:001010000000001@10.0.0.1:5060>;expires=300", "Expires: 600");
        assertEquals(600, header.getExpiresValue());
        assertFalse(header.isDeregister());

        assertEquals(300, register("Contact: <sip:001010000000001@10.0.0.1:5060>;expires=300").getExpiresValue());
        assertEquals(3600, register("Contact: <sip:001010000000001@10.0.0.1:5060>").getExpiresValue());

        assertTrue(register("Contact: <sip:001010000000001@10.0.0.1:5060>;expires=0").isDeregister());
        // Expires: 0 overrides the Contact's expires=300 and makes the request a deregistration.
        assertTrue(register("Contact: <sip:001010000000001@10.0.0.1:5060>;expires=300", "Expires: 0").isDeregister());
    }
}
