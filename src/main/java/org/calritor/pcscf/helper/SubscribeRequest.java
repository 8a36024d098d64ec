/*
 * Turns raw SIP message text into a header map once, at construction, and then answers lookups,
 * returning an empty string for any header not present.
 */
package org.calritor.pcscf.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubscribeRequest {
    private final Map<String, String> headers = new HashMap<>();

    public SubscribeRequest(String sipMessage) {
        parseMessage(sipMessage);
    }

    private void parseMessage(String message) {
        String[] lines = message.split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // Skips the first line, which holds the request line, and any line without a colon,
            // such as the blank line ending the headers.
            if (i == 0 || !line.contains(":")) continue;

            // Splitting at the first colon only keeps colons inside values, so "From: <sip:u@h>"
            // yields key From and value <sip:u@h>; a repeated header keeps its last value.
            String[] parts = line.split(":", 2);
            headers.put(parts[0].trim(), parts[1].trim());
        }
    }

    public String getHeader(String key) {
        return headers.getOrDefault(key, "");
    }

    public String getFrom() {
        return headers.getOrDefault("From", "");
    }

    public String getTo() {
        return headers.getOrDefault("To", "");
    }

    public String getCallId() {
        return headers.getOrDefault("Call-ID", "");
    }

    public String getCSeq() {
        return headers.getOrDefault("CSeq", "");
    }

    public String getEvent() {
        return headers.getOrDefault("Event", "");
    }

    public String getContact() {
        return headers.getOrDefault("Contact", "");
    }

    public String getUserAgent() {
        return headers.getOrDefault("User-Agent", "");
    }

    // Helper to get just the user part from From header
    public String getFromUserPart() {
        String from = getFrom();
        // Extract between sip: and @
        Pattern pattern = Pattern.compile("sip:([^@;>]+)@");
        Matcher matcher = pattern.matcher(from);
        // For <sip:1001@ims;tag=x> this yields 1001.
        return matcher.find() ? matcher.group(1) : "";
    }
}
