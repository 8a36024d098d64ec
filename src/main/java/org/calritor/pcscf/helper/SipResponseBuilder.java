/*
 * Assembles complete SIP messages as strings for the proxy's replies: provisional and final
 * responses to a request, bare error responses, and the reg-event NOTIFY. Every builder goes
 * through message(), which adds Content-Length and the blank line. The dialog builders share
 * dialogHeaders() for the Via, To, From, Call-ID and CSeq lines. Final responses give the To
 * header a random tag through withTag() unless it already carries one.
 */
package org.calritor.pcscf.helper;

import java.util.UUID;

public final class SipResponseBuilder {
    private static final String CRLF = "\r\n";

    private SipResponseBuilder() {
    }

    public static String buildTrying(String via, String to, String from, String callId, String cseq) {
        // To is echoed as received, without a tag.
        return message("SIP/2.0 100 Trying", dialogHeaders(via, to, from, callId, cseq), "");
    }

    public static String buildOk(String via, String to, String from, String callId, String cseq,
                                 String contact, String publicIdentity, String pcscfIp, int pcscfPort, int expires) {
        // Service-Route names the P-CSCF with the lr parameter, so later requests from the client
        // are loose-routed back through this proxy. Expires carries the lifetime passed in.
        return message("SIP/2.0 200 OK",
                dialogHeaders(via, withTag(to), from, callId, cseq)
                        + "Contact: " + contact + CRLF
                        + "Expires: " + expires + CRLF
                        + "P-Associated-URI: " + publicIdentity + CRLF
                        + "Service-Route: <sip:" + pcscfIp + ":" + pcscfPort + ";lr>" + CRLF,
                "");
    }

    public static String buildNotFound(String via, String to, String from, String callId, String cseq, String contact) {
        return message("SIP/2.0 404 Not Found", dialogHeaders(via, withTag(to), from, callId, cseq), "");
    }

    public static String buildNotAvailable(String via, String to, String from, String callId, String cseq,
                                           String contact, String calleeMsisdn) {
        return message("SIP/2.0 480 Temporarily Unavailable", dialogHeaders(via, withTag(to), from, callId, cseq), "");
    }

    public static String buildNotImplemented() {
        // These error responses carry no dialog headers, only the status line and Content-Length:
        // 0.
        return message("SIP/2.0 501 Not Implemented", "", "");
    }

    public static String buildServerError() {
        return message("SIP/2.0 500 Server Internal Error", "", "");
    }

    // The NOTIFY of the reg-event subscription (RFC 3680), sent in the SUBSCRIBE's dialog
    public static String buildNotifyForSubscribe(String from, String to, String contact, String callId, String cseq,
                                                 String event, String userAgent, String clientIp, String clientPort,
                                                 String pcscfIp, String fromUserPart) {
        String aor = "sip:" + fromUserPart + "@ims.mnc001.mcc001.3gppnetwork.org";
        String contactUri = contact.replaceAll("^.*<([^>]*)>.*$", "$1");
        String body = "<?xml version=\"1.0\"?>" + CRLF
                + "<reginfo xmlns=\"urn:ietf:params:xml:ns:reginfo\" version=\"0\" state=\"full\">" + CRLF
                + "  <registration aor=\"" + aor + "\" id=\"reg1\" state=\"active\">" + CRLF
                + "    <contact id=\"contact1\" state=\"active\" event=\"registered\">" + CRLF
                + "      <uri>" + contactUri + "</uri>" + CRLF
                + "    </contact>" + CRLF
                + "  </registration>" + CRLF
                + "</reginfo>" + CRLF;
        // The arguments are swapped into dialogHeaders because the proxy is now the sender: the
        // subscriber's From becomes the NOTIFY's To, and its To, given a tag, becomes the From.
        // The Via is generated fresh.
        return message("NOTIFY sip:" + fromUserPart + "@" + clientIp + ":" + clientPort + " SIP/2.0",
                dialogHeaders("SIP/2.0/TCP " + pcscfIp + ";branch=z9hG4bK" + randomToken(), from, withTag(to), callId, "1 NOTIFY")
                        + "Event: " + event + CRLF
                        + "Subscription-State: active" + CRLF
                        + "Contact: <sip:" + pcscfIp + ";transport=tcp>" + CRLF
                        + "Content-Type: application/reginfo+xml" + CRLF,
                body);
    }

    private static String dialogHeaders(String via, String to, String from, String callId, String cseq) {
        return "Via: " + via + CRLF
                + "To: " + to + CRLF
                + "From: " + from + CRLF
                + "Call-ID: " + callId + CRLF
                + "CSeq: " + cseq + CRLF;
    }

    private static String message(String startLine, String headers, String body) {
        // Content-Length is the body's char count, so an empty body gives 0.
        return startLine + CRLF + headers + "Content-Length: " + body.length() + CRLF + CRLF + body;
    }

    private static String withTag(String to) {
        // Appends ten hex characters of a random UUID as the tag. A To that already contains
        // ";tag=" is returned unchanged.
        return to.contains(";tag=") ? to : to + ";tag=" + randomToken().substring(0, 10);
    }

    private static String randomToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
