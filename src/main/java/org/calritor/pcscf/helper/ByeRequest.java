/*
 * Builds the two messages a BYE passing through the proxy needs: a 200 OK for the sender and a
 * copy for the far end with the request line rewritten to the recipient's address. Both split the
 * raw text at the first blank line into headers and body, match header names case-insensitively,
 * and keep header order.
 */
package org.calritor.pcscf.helper;

import java.util.UUID;

public class ByeRequest {

    // The 200 OK sent back to the sender of the request
    public String buildByeOkResponse(String message, String imsiValue, String toUserIP, String toUserPort) {
        StringBuilder response = new StringBuilder("SIP/2.0 200 OK\r\n");
        // Only the header part is scanned. Via, From, To, Call-ID and CSeq are copied in their
        // order, and every other header is dropped.
        for (String line : message.split("\r\n\r\n", 2)[0].split("\r\n")) {
            String name = line.toLowerCase();
            if (name.startsWith("via:") || name.startsWith("from:") || name.startsWith("to:")
                    || name.startsWith("call-id:") || name.startsWith("cseq:")) {
                response.append(line).append("\r\n");
            }
        }
        response.append("Contact: <sip:").append(imsiValue).append("@").append(toUserIP).append(":").append(toUserPort).append(">\r\n");
        return response.append("Content-Length: 0\r\n\r\n").toString();
    }

    // The request sent on to the recipient, keeping its method: a new top Via, no Route, one hop less
    public String forwardByeRequest(String message, String recipient, String pcscfIp, String toUserIP, String toUserPort) {
        String[] headersAndBody = message.split("\r\n\r\n", 2);
        String body = headersAndBody.length > 1 ? headersAndBody[1] : "";
        String[] lines = headersAndBody[0].split("\r\n");
        // The method is the first token of the request line, so a CANCEL passed in stays a CANCEL.
        String method = lines[0].split(" ")[0];

        StringBuilder forwarded = new StringBuilder();
        forwarded.append(method).append(" sip:").append(recipient).append("@").append(toUserIP).append(":").append(toUserPort).append(" SIP/2.0\r\n");
        // The z9hG4bK prefix marks an RFC 3261 branch, and the random UUID hex gives each
        // forwarded copy its own branch. The existing Via lines follow below it unchanged.
        forwarded.append("Via: SIP/2.0/TCP ").append(pcscfIp).append(";branch=z9hG4bK")
                .append(UUID.randomUUID().toString().replace("-", "")).append("\r\n");
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            String name = line.toLowerCase();
            if (name.startsWith("route:")) {
                continue;
            }
            if (name.startsWith("max-forwards:")) {
                // The text after the 13-character "max-forwards:" is parsed, so "Max-Forwards: 70"
                // becomes "Max-Forwards: 69"; a non-numeric value throws NumberFormatException.
                line = "Max-Forwards: " + (Integer.parseInt(line.substring(13).trim()) - 1);
            }
            forwarded.append(line).append("\r\n");
        }
        // The body is appended unchanged, so the copied Content-Length still matches it.
        return forwarded.append("\r\n").append(body).toString();
    }
}
