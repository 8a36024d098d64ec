/*
 * Runs the proxy end to end over real TCP sockets to port 15060: each test opens Ue connections,
 * usually registers them, writes hand-built SIP text and asserts on the next message each socket
 * reads. Messages are built by request, which derives Content-Length from the body, and read back
 * by Ue.read, which frames them by that header, so a test's reads must follow the order in which
 * the proxy writes to each socket. Every opened Ue goes into ues, and hangUpAll closes them after
 * each test and waits until UserService no longer reports a socket for the three test MSISDNs. N5
 * traffic is checked by a MockRestServiceServer bound to the injected RestTemplate.
 */
package org.calritor.pcscf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.calritor.pcscf.service.UserService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

// The program as it starts: Spring context up, TcpListener accepting, each UE a TCP socket.
// Needs the sample subscribers file installed at /etc/ios-mcn/subscribers.json.
@SpringBootTest(properties = "pcscf.port=15060")
class PcscfJobsTest {
    private static final String DOMAIN = "ims.mnc001.mcc001.3gppnetwork.org";
    /**
     * The 200 OK test expects IMSI_A to be answered with MSISDN 0000000001, and invites address
     * callees by MSISDN in a tel: URI.
     */
    private static final String IMSI_A = "001010000000001";
    private static final String IMSI_B = "001010000000002";
    /**
     * n5Expecting appends the operation name to this prefix, so a request matches only if the
     * proxy calls exactly this host, port and path.
     */
    private static final String N5 = "http://127.0.0.1:8081/api/nf/";
    /**
     * A single audio m-line; the video test appends an m=video line to the same text and then
     * expects createPDUVideo instead of createPDUAudio.
     */
    private static final String AUDIO_SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
            + "m=audio 4000 RTP/AVP 0\r\n";

    @Autowired
    private UserService userService;
    @Autowired
    private RestTemplate restTemplate;

    /**
     * Holds every socket opened by connect, so hangUpAll can close them even when a test failed
     * halfway.
     */
    private final List<Ue> ues = new ArrayList<>();

    @AfterEach
    void hangUpAll() throws Exception {
        for (Ue ue : ues) {
            ue.socket.close();
        }
        // These are the only MSISDNs the tests register; waiting here keeps a dying handler from
        // removing a user that the next test has just registered.
        for (String msisdn : List.of("0000000001", "0000000002", "0000000003")) {
            awaitForgotten(msisdn);
        }
    }

    // A connection is dropped from UserService by its handler's thread, a moment after the socket closes
    private void awaitForgotten(String msisdn) throws InterruptedException {
        // Gives up silently after 50 polls of 100 ms, about five seconds, so a user that is never
        // dropped does not fail the test here.
        for (int i = 0; i < 50 && userService.hasActiveSocket(msisdn); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void registerAnswersWithPublicIdentityServiceRouteAndExpiry() throws Exception {
        Ue a = connect();
        a.send(register(a, IMSI_A, 600));
        // The first message is 100 Trying and the final answer follows on the same socket.
        assertTrue(a.read().startsWith("SIP/2.0 100 Trying"));
        String ok = a.read();
        assertTrue(ok.startsWith("SIP/2.0 200 OK"));
        assertTrue(ok.contains("P-Associated-URI: <sip:0000000001@" + DOMAIN + ">\r\n"));
        // The route points at port 15060, the pcscf.port set in the test properties.
        assertTrue(ok.contains("Service-Route: <sip:127.0.0.1:15060;lr>\r\n"));
        assertTrue(ok.contains("Expires: 600\r\n"));
        // (?s) lets .* cross line ends, while [^\r]* keeps the tag on the To line itself.
        assertTrue(ok.matches("(?s).*To: [^\r]*;tag=.*"));
    }

    @Test
    void reRegisterOverNewConnectionTakesOverTheUser() throws Exception {
        Ue oldA = registered(IMSI_A);
        Ue a = registered(IMSI_A);
        // A closed socket makes readLine return null at once, so read returns an empty head plus
        // the blank line, "\r\n", instead of timing out.
        assertEquals("\r\n", oldA.read(), "previous connection closed");
        Ue b = registered(IMSI_B);
        // invite always writes From 0000000001, so the replace makes B the caller; the INVITE must
        // reach the newest connection for IMSI_A, not oldA.
        b.send(invite(b, "0000000001", "rereg-1", "").replace("<sip:0000000001@", "<sip:0000000002@"));
        assertTrue(b.read().startsWith("SIP/2.0 100 Trying"));
        assertTrue(a.read().startsWith("INVITE sip:" + IMSI_A + "@127.0.0.1:5060 "));
    }

    @Test
    void registerWithUnknownImsiIsNotFound() throws Exception {
        Ue x = connect();
        x.send(register(x, "001019999999999", 600));
        assertTrue(x.read().startsWith("SIP/2.0 100 Trying"));
        assertTrue(x.read().startsWith("SIP/2.0 404 Not Found"));
    }

    @Test
    void deregisteredUserIsTemporarilyUnavailable() throws Exception {
        Ue a = registered(IMSI_A);
        Ue b = registered(IMSI_B);
        // Expires 0 on the same socket; the branch carries the expiry, z9hG4bKreg0, so it differs
        // from the first registration.
        b.send(register(b, IMSI_B, 0));
        assertTrue(b.read().startsWith("SIP/2.0 100 Trying"));
        assertTrue(b.read().contains("Expires: 0\r\n"));
        awaitForgotten("0000000002");

        a.send(invite(a, "0000000002", "dereg-1", AUDIO_SDP));
        // No 100 Trying is read first here: the first message a receives is expected to be the
        // 480.
        assertTrue(a.read().startsWith("SIP/2.0 480 Temporarily Unavailable"));
    }

    @Test
    void inviteToUnknownMsisdnIsNotFound() throws Exception {
        Ue a = registered(IMSI_A);
        a.send(invite(a, "0000000099", "unknown-1", AUDIO_SDP));
        // As with the 480, the 404 is expected as the very first answer to the INVITE.
        assertTrue(a.read().startsWith("SIP/2.0 404 Not Found"));
    }

    @Test
    void subscribeToRegEventGetsNotifyInItsDialog() throws Exception {
        Ue a = registered(IMSI_A);
        a.send(request("SUBSCRIBE sip:" + IMSI_A + "@" + DOMAIN + " SIP/2.0", "",
                "Via: SIP/2.0/TCP 127.0.0.1:" + a.port() + ";branch=z9hG4bKsub1",
                "From: <sip:" + IMSI_A + "@" + DOMAIN + ">;tag=sub1",
                "To: <sip:" + IMSI_A + "@" + DOMAIN + ">",
                "Call-ID: sub-1", "CSeq: 1 SUBSCRIBE", "Event: reg",
                "Contact: <sip:" + IMSI_A + "@127.0.0.1:" + a.port() + ";transport=tcp>"));
        // No 200 OK is read first; the test expects NOTIFY to be the next message on a's socket.
        String notify = a.read();
        // The Request-URI is the subscriber's Contact without its ;transport parameter.
        assertTrue(notify.startsWith("NOTIFY sip:" + IMSI_A + "@127.0.0.1:" + a.port() + " SIP/2.0\r\n"));
        // The subscriber's From tag comes back on the To header, since the NOTIFY travels the
        // dialog in the opposite direction.
        assertTrue(notify.contains("To: <sip:" + IMSI_A + "@" + DOMAIN + ">;tag=sub1\r\n"));
        assertTrue(notify.contains("Call-ID: sub-1\r\n"));
        // Matches the end of the CSeq line.
        assertTrue(notify.contains("NOTIFY\r\n"));
        assertTrue(notify.contains("Subscription-State: active"));
        assertTrue(notify.contains("aor=\"sip:" + IMSI_A + "@" + DOMAIN + "\" id=\"reg1\" state=\"active\""));
        assertTrue(notify.contains("<uri>sip:" + IMSI_A + "@127.0.0.1:" + a.port() + ";transport=tcp</uri>"));
    }

    @Test
    void unsupportedMethodIsNotImplemented() throws Exception {
        Ue a = connect();
        a.send(request("OPTIONS sip:" + DOMAIN + " SIP/2.0", "",
                "Via: SIP/2.0/TCP 127.0.0.1:" + a.port() + ";branch=z9hG4bKopt", "Call-ID: opt-1", "CSeq: 1 OPTIONS"));
        assertTrue(a.read().startsWith("SIP/2.0 501 Not Implemented"));
    }

    @Test
    void audioCallFromInviteToBye() throws Exception {
        // Four calls in total: a PDU create and a PDU delete for each party, in any order.
        MockRestServiceServer n5 = n5Expecting("createPDUAudio 0000000001", "createPDUAudio 0000000002",
                "deletePDU 0000000001", "deletePDU 0000000002");
        Ue a = registered(IMSI_A);
        Ue b = registered(IMSI_B);

        a.send(invite(a, "0000000002", "call-1", AUDIO_SDP));
        assertTrue(a.read().startsWith("SIP/2.0 100 Trying"));
        String invite = b.read();
        String[] lines = invite.split("\r\n");
        assertEquals("INVITE sip:" + IMSI_B + "@127.0.0.1:5060 SIP/2.0", lines[0]);
        // lines[1] is the topmost Via, which must be the proxy's own, pushed above the caller's.
        assertTrue(lines[1].startsWith("Via: SIP/2.0/TCP 127.0.0.1:15060;branch=z9hG4bK"));
        // Max-Forwards arrives as 70 and must leave decremented by one.
        assertTrue(invite.contains("Max-Forwards: 69\r\n"));
        assertTrue(invite.contains("Route: <sip:127.0.0.1:15060;lr>\r\n"));
        // The SDP has to reach the callee unchanged after the blank line.
        assertTrue(invite.endsWith("\r\n\r\n" + AUDIO_SDP));

        for (String[] answer : new String[][] {{"180 Ringing", ""}, {"183 Session Progress", AUDIO_SDP}, {"200 OK", AUDIO_SDP}}) {
            // response copies every Via of the relayed INVITE, so the proxy's Via is on top and
            // must be popped before the answer reaches a.
            b.send(response(answer[0], invite, answer[1]));
            String relayed = a.read();
            assertTrue(relayed.startsWith("SIP/2.0 " + answer[0]));
            assertFalse(relayed.contains("127.0.0.1:15060"), "top Via removed");
            assertTrue(relayed.contains(";branch=z9hG4bKcall-1\r\n"));
        }

        // Both use CSeq 2; each must reach b with the proxy's Via on top and with the Route header
        // stripped.
        for (String method : List.of("PRACK", "ACK")) {
            a.send(inDialog(a, method, "call-1", 2));
            String relayed = b.read();
            assertTrue(relayed.startsWith(method + " "));
            assertTrue(relayed.split("\r\n")[1].startsWith("Via: SIP/2.0/TCP 127.0.0.1:15060;"));
            assertFalse(relayed.contains("Route:"));
        }

        // The replace turns "CSeq: 1 INVITE" into "CSeq: 3 INVITE" within the same Call-ID, so
        // this is a re-INVITE.
        a.send(invite(a, "0000000002", "call-1", AUDIO_SDP).replace("1 INVITE", "3 INVITE"));
        assertTrue(a.read().startsWith("SIP/2.0 100 Trying"));
        assertTrue(b.read().contains("CSeq: 3 INVITE"));

        a.send(inDialog(a, "BYE", "call-1", 4));
        // The proxy answers the BYE to a itself, and b is still sent its own BYE.
        String ok = a.read();
        assertTrue(ok.startsWith("SIP/2.0 200 OK") && ok.contains("CSeq: 4 BYE"));
        String bye = b.read();
        assertTrue(bye.startsWith("BYE sip:0000000002@127.0.0.1:"));
        assertTrue(bye.contains("Max-Forwards: 69\r\n") && !bye.contains("Route:"));
        // Waits up to five seconds for all four N5 calls, the deletes included.
        n5.verify(Duration.ofSeconds(5));
    }

    @Test
    void inviteFromAnotherConnectionLeavesTheCallersConnection() throws Exception {
        Ue a = registered(IMSI_A);
        Ue b = registered(IMSI_B);
        Ue c = registered("001010000000003");
        // invite writes From 0000000001 and IMSI_A's Contact whatever the sending socket, so c
        // speaks for a's identity.
        c.send(invite(c, "0000000002", "other-1", ""));
        assertTrue(c.read().startsWith("SIP/2.0 100 Trying"));
        b.send(response("180 Ringing", b.read(), ""));
        // The ringing goes to a's connection and not to c, which only sees 100 Trying.
        assertTrue(a.read().startsWith("SIP/2.0 180 Ringing"));
    }

    @Test
    void byeAndCancelToUserWithoutConnectionAreAnswered() throws Exception {
        Ue a = registered(IMSI_A);
        // No call exists under this Call-ID, and 0000000002 has no connection, yet each request
        // must still get a 200 OK.
        for (String method : List.of("BYE", "CANCEL")) {
            a.send(inDialog(a, method, "gone-1", 1));
            assertTrue(a.read().startsWith("SIP/2.0 200 OK"));
        }
    }

    @Test
    void videoCallCancelledDuringSetup() throws Exception {
        // Only the caller's video PDU is created before the cancel, but deletes are expected for
        // both parties.
        MockRestServiceServer n5 = n5Expecting("createPDUVideo 0000000001", "deletePDU 0000000001", "deletePDU 0000000002");
        Ue a = registered(IMSI_A);
        Ue b = registered(IMSI_B);

        a.send(invite(a, "0000000002", "call-2", AUDIO_SDP + "m=video 4002 RTP/AVP 96\r\n"));
        assertTrue(a.read().startsWith("SIP/2.0 100 Trying"));
        assertTrue(b.read().startsWith("INVITE "));

        // The CANCEL reuses the INVITE's branch and Call-ID, so it refers to that pending
        // transaction.
        a.send(request("CANCEL tel:0000000002 SIP/2.0", "",
                "Via: SIP/2.0/TCP 127.0.0.1:" + a.port() + ";branch=z9hG4bKcall-2", "Max-Forwards: 70",
                "From: <sip:0000000001@" + DOMAIN + ">;tag=caller", "To: <tel:0000000002>",
                "Call-ID: call-2", "CSeq: 1 CANCEL"));
        String ok = a.read();
        assertTrue(ok.startsWith("SIP/2.0 200 OK") && ok.contains("CSeq: 1 CANCEL"));
        // The CANCEL must reach b with its Request-URI set to b's IMSI.
        assertTrue(b.read().startsWith("CANCEL sip:" + IMSI_B + "@127.0.0.1:"));
        n5.verify(Duration.ofSeconds(5));
    }

    // In place of the N5 server: each expected request is "<operation> <fromUEMSISDN>", in any order
    private MockRestServiceServer n5Expecting(String... requests) {
        // bindTo routes the RestTemplate's requests to the mock, and ignoreExpectOrder lets the
        // proxy's concurrent calls arrive in any order.
        MockRestServiceServer n5 = MockRestServiceServer.bindTo(restTemplate).ignoreExpectOrder(true).build();
        for (String expected : requests) {
            // For example, "deletePDU 0000000002" checks the path N5 + "deletePDU" and the JSON
            // field fromUEMSISDN equal to "0000000002".
            String[] operationAndMsisdn = expected.split(" ");
            n5.expect(requestTo(N5 + operationAndMsisdn[0]))
                    .andExpect(jsonPath("$.fromUEMSISDN").value(operationAndMsisdn[1]))
                    .andRespond(withSuccess());
        }
        return n5;
    }

    private Ue connect() throws Exception {
        // The listener may not accept yet when the context is up, so it tries 51 times at 100 ms
        // apart and then rethrows the last failure.
        for (int attempt = 0; ; attempt++) {
            try {
                Ue ue = new Ue(new Socket("127.0.0.1", 15060));
                ues.add(ue);
                return ue;
            } catch (IOException notListeningYet) {
                if (attempt == 50) {
                    throw notListeningYet;
                }
                Thread.sleep(100);
            }
        }
    }

    private Ue registered(String imsi) throws Exception {
        Ue ue = connect();
        ue.send(register(ue, imsi, 600));
        // The first answer is the 100 Trying and is discarded.
        ue.read();
        assertTrue(ue.read().startsWith("SIP/2.0 200 OK"));
        return ue;
    }

    /**
     * The branch includes the expiry, so a registration and a deregistration from the same socket
     * use different transactions.
     */
    private static String register(Ue ue, String imsi, int expires) {
        return request("REGISTER sip:" + DOMAIN + " SIP/2.0", "",
                "Via: SIP/2.0/TCP 127.0.0.1:" + ue.port() + ";branch=z9hG4bKreg" + expires,
                "Max-Forwards: 70",
                "From: <sip:" + imsi + "@" + DOMAIN + ">;tag=reg",
                "To: <sip:" + imsi + "@" + DOMAIN + ">",
                "Call-ID: reg-" + imsi, "CSeq: 1 REGISTER",
                "Contact: <sip:" + imsi + "@127.0.0.1:" + ue.port() + ";transport=tcp>",
                "Expires: " + expires);
    }

    /**
     * From, tag and Contact are fixed to IMSI_A and 0000000001 for every caller, and Content-Type
     * is sent even when the body is empty.
     */
    private static String invite(Ue caller, String calleeMsisdn, String callId, String sdp) {
        return request("INVITE tel:" + calleeMsisdn + " SIP/2.0", sdp,
                "Via: SIP/2.0/TCP 127.0.0.1:" + caller.port() + ";branch=z9hG4bK" + callId,
                "Max-Forwards: 70", "Route: <sip:127.0.0.1:15060;lr>",
                "From: <sip:0000000001@" + DOMAIN + ">;tag=caller", "To: <tel:" + calleeMsisdn + ">",
                "Call-ID: " + callId, "CSeq: 1 INVITE",
                "Contact: <sip:" + IMSI_A + "@127.0.0.1:" + caller.port() + ";transport=tcp>",
                "Content-Type: application/sdp");
    }

    /**
     * The To tag "callee" matches the one response adds; the branch joins method and CSeq, e.g.
     * z9hG4bKBYE4, and every method carries RAck.
     */
    private static String inDialog(Ue caller, String method, String callId, int cseq) {
        return request(method + " tel:0000000002 SIP/2.0", "",
                "Via: SIP/2.0/TCP 127.0.0.1:" + caller.port() + ";branch=z9hG4bK" + method + cseq,
                "Max-Forwards: 70", "Route: <sip:127.0.0.1:15060;lr>",
                "From: <sip:0000000001@" + DOMAIN + ">;tag=caller", "To: <tel:0000000002>;tag=callee",
                "Call-ID: " + callId, "CSeq: " + cseq + " " + method, "RAck: 1 1 INVITE");
    }

    // The callee's answer to a relayed request: its Via lines, From, To with the callee's tag, Call-ID and CSeq
    private static String response(String status, String request, String sdp) {
        List<String> headers = new ArrayList<>();
        // Every Via is copied in order, so the proxy's own Via, which is the first one, stays at
        // the top of the answer.
        for (String line : request.split("\r\n")) {
            if (line.startsWith("Via:") || line.startsWith("From:") || line.startsWith("Call-ID:") || line.startsWith("CSeq:")) {
                headers.add(line);
            } else if (line.startsWith("To:")) {
                headers.add(line + ";tag=callee");
            }
        }
        if (!sdp.isEmpty()) {
            headers.add("Content-Type: application/sdp");
        }
        return request("SIP/2.0 " + status, sdp, headers.toArray(new String[0]));
    }

    private static String request(String startLine, String body, String... headers) {
        StringBuilder message = new StringBuilder(startLine).append("\r\n");
        for (String header : headers) {
            message.append(header).append("\r\n");
        }
        // Content-Length counts chars, which matches the byte count only because all bodies here
        // are ASCII.
        return message.append("Content-Length: ").append(body.length()).append("\r\n\r\n").append(body).toString();
    }

    private static final class Ue {
        private final Socket socket;
        private final BufferedReader reader;

        Ue(Socket socket) throws IOException {
            this.socket = socket;
            // A message that never comes makes read throw SocketTimeoutException after five
            // seconds, instead of blocking the test forever.
            socket.setSoTimeout(5000);
            this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        }

        int port() {
            return socket.getLocalPort();
        }

        void send(String message) throws IOException {
            socket.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
        }

        // One SIP message as framed by its Content-Length; bare CRLFs between messages are skipped
        String read() throws IOException {
            StringBuilder message = new StringBuilder();
            int contentLength = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips the CRLF, so an empty line is the blank line that ends the head.
                if (line.isEmpty()) {
                    if (message.length() > 0) {
                        break;
                    }
                    continue;
                }
                message.append(line).append("\r\n");
                // Matching ignores case; 15 is the length of "content-length:", and the short form
                // "l:" is not recognised.
                if (line.toLowerCase().startsWith("content-length:")) {
                    contentLength = Integer.parseInt(line.substring(15).trim());
                }
            }
            char[] body = new char[contentLength];
            // A read may return fewer chars than asked for, so it loops until the whole body is
            // in.
            for (int read = 0; read < contentLength; ) {
                read += reader.read(body, read, contentLength - read);
            }
            // The head, then a blank line, then the body, as the proxy would write it.
            return message.append("\r\n").append(body).toString();
        }
    }
}
