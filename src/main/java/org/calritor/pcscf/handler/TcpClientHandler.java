/*
 * Serves one TCP connection from a SIP user agent. run frames incoming SIP messages one at a time,
 * processSipMessage picks a handler by the start line, and each handler either answers locally
 * (REGISTER, SUBSCRIBE, and the first reply to BYE and CANCEL) or rewrites the message and writes
 * it to another user's socket. UserService links connections together: it maps MSISDNs to sockets
 * and IMSIs, and it keeps a per-Call-ID dialog flag that decides whether an INVITE is initial or a
 * re-INVITE. INVITE, PRACK and ACK sent on to a callee get a new Via naming the configured P-CSCF
 * address, and responses sent back to the user in From lose their top Via. SDP media lines in
 * INVITEs and 183 responses start asynchronous QoS requests through QosEnforcementService, and a
 * forwarded BYE or CANCEL starts asynchronous PDU session deletion for both parties. When the read
 * loop ends, cleanup releases this connection's socket entry if it still points here, and closes
 * the socket.
 */
package org.calritor.pcscf.handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.calritor.pcscf.config.ServerConfig;
import org.calritor.pcscf.helper.ByeRequest;
import org.calritor.pcscf.helper.CancelRequest;
import org.calritor.pcscf.helper.RegisterRequest;
import org.calritor.pcscf.helper.SipResponseBuilder;
import org.calritor.pcscf.helper.SubscribeRequest;
import org.calritor.pcscf.service.QosEnforcementService;
import org.calritor.pcscf.service.UserService;
import org.springframework.web.client.RestTemplate;

/**
 * Each instance serves the one socket given to its constructor. The fields other than the injected
 * services hold per-connection state that later messages on the same connection read, such as the
 * MSISDN learned at registration and the last detected call type.
 */
public class TcpClientHandler implements Runnable {
    private static final Logger logger = LogManager.getLogger(TcpClientHandler.class);
    /**
     * Read timeout for setSoTimeout, in milliseconds: 600,000,000 ms is about 166,667 hours,
     * roughly 6.9 days of silence before readLine throws SocketTimeoutException and run ends the
     * connection.
     */
    private static final int SOCKET_TIMEOUT = 600000000;
    /**
     * Cap on the accumulated header text, CR LF pairs included, checked after each header line in
     * readSipMessage; going past it throws IOException, which ends the connection.
     */
    private static final int MAX_MESSAGE_SIZE = 8192;
    private static final int PRACK_TIMEOUT_MS = 2000;
    private boolean isDeregistering = false;
    private final Socket clientSocket;
    private final ServerConfig config;
    private final UserService userService;
    private final QosEnforcementService qosEnforcementService;
    /**
     * MSISDN this connection registered under. Only handleRegistration sets it; handleInvite
     * compares the From user with it, and cleanup uses it to release the socket entry.
     */
    private String msisdn;
    /**
     * Set from each Connection header by readSipMessage: false unless the value contains
     * keep-alive. A message without a Connection header leaves the last value, true at start.
     */
    private boolean keepAlive = true;
    private boolean isInDialog = false;
    /**
     * Keyed by Call-ID, a dash and RSeq, holding the time a PRACK cancelled its timer; cleanup
     * drops entries older than 60 s.
     */
    private final Map<String, Long> processedResponses = new ConcurrentHashMap<>();
    /**
     * Timers keyed the same way as processedResponses; cancelPrackTimer removes and cancels one,
     * and cleanup cancels any left over.
     */
    private final Map<String, Timer> pendingPracks = new ConcurrentHashMap<>();
    /**
     * Last media type seen on this connection: Audio, Video or Unknown. handleInvite,
     * handleResponse on 183 and handleReInvite set it, and handleReInvite compares the new SDP
     * against it.
     */
    private String callType = "Unknown";
    private final RestTemplate restTemplate;

    /**
     * Only stores references; no socket I/O happens until run.
     */
    public TcpClientHandler(Socket clientSocket, ServerConfig config,
                            UserService userService, QosEnforcementService qosEnforcementService,
                            RestTemplate restTemplate) {
        this.clientSocket = clientSocket;
        this.config = config;
        this.userService = userService;
        this.qosEnforcementService = qosEnforcementService;
        this.restTemplate = restTemplate;
    }

    @Override
    public void run() {
        try {
            // Options must be set before the first read so that the timeout applies to it; a
            // SocketException is an IOException and is caught below.
            configureSocket();
            logger.info("New connection from: {}", clientSocket.getRemoteSocketAddress());

            // Both streams are closed when the loop exits, and closing a socket's stream closes
            // the socket, so cleanup usually finds it already closed.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(clientSocket.getInputStream()));
                 PrintWriter writer = new PrintWriter(
                         clientSocket.getOutputStream(), true)) {

                // One pass per message. readSipMessage can clear keepAlive while reading, so a
                // Connection header without keep-alive stops the loop only after that message has
                // been handled.
                while (keepAlive && !clientSocket.isClosed()) {
                    String sipMessage = readSipMessage(reader);
                    // An empty result comes from end of stream or from a blank line read before
                    // any header, and either case ends the connection.
                    if (sipMessage == null || sipMessage.isEmpty()) {
                        logger.debug("Empty message or connection closed");
                        break;
                    }
                    logger.debug("Received SIP message:\n{}", sipMessage);
                    processSipMessage(sipMessage, writer);
                }
            }
        } catch (SocketTimeoutException e) {
            logger.info("Socket timeout for client: {}", clientSocket.getRemoteSocketAddress());
        } catch (IOException e) {
            logger.error("Communication error with client: {}",
                    clientSocket.getRemoteSocketAddress(), e);
        } finally {
            // Runs on every exit path, so PRACK timers are cancelled and the socket entry is
            // released even after a timeout or I/O error.
            cleanup();
        }
    }

    /**
     * Frames one message: header lines up to the first empty line, then up to Content-Length
     * characters of body. The result is trimmed, so a body loses its trailing CR LF and a message
     * without a body loses its blank line; the forwarding handlers add these back.
     */
    private String readSipMessage(BufferedReader reader) throws IOException {
        StringBuilder headers = new StringBuilder();
        String line;
        int contentLength = 0;
        boolean headersComplete = false;

        // readLine strips the line ending, so each header is re-terminated with CR LF below.
        while ((line = reader.readLine()) != null) {
            // The first empty line ends the headers. If it is the very first line read, the
            // headers stay empty and the trimmed result is an empty string.
            if (line.isEmpty()) {
                headersComplete = true;
                break;
            }
            headers.append(line).append("\r\n");

            // Header names match case-insensitively, but only in the full form with the colon
            // directly after the name.
            if (line.toLowerCase().startsWith("content-length:")) {
                // A value outside 0 to 16384, or one that cannot be parsed, throws IOException
                // here, which ends the connection.
                contentLength = parseContentLength(line);
            } else if (line.toLowerCase().startsWith("connection:")) {
                this.keepAlive = line.toLowerCase().contains("keep-alive");
            }

            if (headers.length() > MAX_MESSAGE_SIZE) {
                throw new IOException("Message headers too large");
            }
        }

        // The stream ended before the blank line, so whatever headers arrived are returned; this
        // is an empty string when none did.
        if (!headersComplete) {
            return headers.toString().trim();
        }

        StringBuilder fullMessage = new StringBuilder(headers.toString());
        // Puts back the blank line that readLine consumed between headers and body.
        fullMessage.append("\r\n");

        if (contentLength > 0) {
            char[] bodyChars = new char[contentLength];
            int bytesRead;
            int totalRead = 0;

            // read can return fewer characters than asked, so the loop continues until the count
            // is reached or read returns -1 at end of stream. The counts are decoded characters
            // from the reader.
            while (totalRead < contentLength &&
                    (bytesRead = reader.read(bodyChars, totalRead, contentLength - totalRead)) != -1) {
                totalRead += bytesRead;
            }

            // If the stream ends early, only the characters actually read are kept, after a
            // warning.
            if (totalRead < contentLength) {
                logger.warn("Content-length mismatch: expected {}, but read {} bytes. Appending available body content.",
                        contentLength, totalRead);
                fullMessage.append(bodyChars, 0, totalRead);
            } else {
                fullMessage.append(bodyChars, 0, totalRead);
            }
        }

        return fullMessage.toString().trim();
    }

    /**
     * Dispatches on the leading token of the uppercased message, with no space required after it;
     * responses are recognised by the SIP/2.0 status-line prefix. Any exception from a handler is
     * answered on this connection with the server-error reply, and the connection stays open.
     */
    private void processSipMessage(String message, PrintWriter writer) {
        try {
            if (message.toUpperCase().startsWith("REGISTER")) {
                logger.info("REGISTER received, processing... : {}", message);
                handleRegister(message, writer);
            } else if (message.toUpperCase().startsWith("SUBSCRIBE")) {
                logger.info("SUBSCRIBE received, processing... : {}", message);
                handleSubscribe(message, writer);
            } else if (message.toUpperCase().startsWith("INVITE")) {
                logger.info("INVITE received, processing... : {}", message);
                // The dialog flag for this Call-ID decides the branch. handleResponse sets it true
                // on a 200 to an INVITE; BYE, CANCEL and a 200 to a BYE set it false.
                String callId = extractHeader(message, "Call-ID");
                boolean isInDialog = userService.isInDialog(callId);
                logger.info("Current dialog state for call {}: {}", callId, isInDialog);
                if (isInDialog) {
                    logger.info("re-INVITE received, processing... : {}", message);
                    handleReInvite(message, writer);
                } else {
                    logger.info("INVITE received, processing... : {}", message);
                    handleInvite(message, writer);
                }
            } else if (message.toUpperCase().startsWith("BYE")) {
                logger.info("BYE received, processing... : {}", message);
                handleBye(message,writer);
            } else if (message.toUpperCase().startsWith("PRACK")) {
                logger.info("PRACK received, processing... : {}", message);
                handlePrack(message);
            } else if (message.toUpperCase().startsWith("SIP/2.0")) {
                logger.info("SIP response received, processing... : {}", message);
                handleResponse(message,writer);
            }  else if (message.toUpperCase().startsWith("ACK")) {
                logger.info("ACK received, processing... : {}", message);
                handleAck(message,writer);
            } else if (message.toUpperCase().startsWith("CANCEL")) {
                logger.info("CANCEL received, processing... : {}", message);
                handleCancel(message,writer);
            } else {
                logger.info("Unknown received, processing... : {}", message);
                logger.warn("Unsupported SIP method received");
                // Methods with no branch here, such as OPTIONS, get the reply from
                // buildNotImplemented.
                sendResponse(writer, SipResponseBuilder.buildNotImplemented());
            }
        } catch (Exception e) {
            logger.error("Error processing SIP message", e);
            sendResponse(writer, SipResponseBuilder.buildServerError());
        }
    }
    /**
     * Sends 100 Trying before any lookup, then branches on isDeregister. The IMSI is the user part
     * of From.
     */
    private void handleRegister(String message, PrintWriter writer) {
        RegisterRequest request = new RegisterRequest(message);

        sendResponse(writer, SipResponseBuilder.buildTrying(
                request.getHeader("Via"),
                request.getTo(),
                request.getFrom(),
                request.getCallId(),
                request.getCSeq()));

        String imsi = request.getFromUserPart();

        if (request.isDeregister()) {
            handleDeregistration(imsi, request, writer);
        } else {
            handleRegistration(imsi, request, writer);
        }
    }


    /**
     * Maps the From IMSI to an MSISDN. On success the socket is stored under that MSISDN so calls
     * to this user reach this connection, and the 200 OK echoes the requested expiry with a public
     * identity built from the MSISDN.
     */
    private void handleRegistration(String imsi, RegisterRequest request, PrintWriter writer) {
        msisdn = userService.getMsisdnForImsi(imsi);

        // The field is assigned before this check, so a failed registration also clears any MSISDN
        // this connection learned earlier.
        if (msisdn == null || msisdn.isEmpty()) {
            logger.warn("No MSISDN found for IMSI: {}", imsi);
            sendResponse(writer, SipResponseBuilder.buildNotFound(
                    request.getHeader("Via"),
                    request.getTo(),
                    request.getFrom(),
                    request.getCallId(),
                    request.getCSeq(),
                    request.getContact()));
            logger.info("No MSISDN found for IMSI: {}, sending 404 Not Found", imsi);
            return;
        }

        // Keyed by MSISDN. A later registration of the same MSISDN on another connection replaces
        // this entry, and cleanup allows for that case.
        userService.saveSocket(msisdn, clientSocket);
        logger.info("Registered user: IMSI={}, MSISDN={}, Expires={}",
                imsi, msisdn, request.getExpiresValue());

        String publicIdentity = "<sip:" + msisdn + "@ims.mnc001.mcc001.3gppnetwork.org>";
        sendResponse(writer, SipResponseBuilder.buildOk(
                request.getHeader("Via"),
                request.getTo(),
                request.getFrom(),
                request.getCallId(),
                request.getCSeq(),
                request.getContact(),
                publicIdentity,
                config.getPcscfIp(),
                config.getPcscfPort(),
                request.getExpiresValue()));
    }

    /**
     * Answers 200 OK with expiry 0 whether or not the IMSI maps to an MSISDN; when it does not,
     * the IMSI goes into the public identity. The socket entry is removed only when an MSISDN was
     * found, and the lookup is repeated here instead of using the field.
     */
    private void handleDeregistration(String imsi, RegisterRequest request, PrintWriter writer) {
        String msisdn = userService.getMsisdnForImsi(imsi);
        String publicIdentity = "<sip:" +
                (msisdn != null ? msisdn : imsi) +
                "@ims.mnc001.mcc001.3gppnetwork.org>";

        sendResponse(writer, SipResponseBuilder.buildOk(
                request.getHeader("Via"),
                request.getTo(),
                request.getFrom(),
                request.getCallId(),
                request.getCSeq(),
                request.getContact(),
                publicIdentity,
                config.getPcscfIp(),
                config.getPcscfPort(),
                0));

        if (msisdn != null) {
            userService.removeSocket(msisdn);
            logger.info("User deregistered: IMSI={}, MSISDN={}", imsi, msisdn);
        } else {
            logger.info("User deregistered (no MSISDN found): IMSI={}", imsi);
        }
    }



    /**
     * Answers a SUBSCRIBE with a NOTIFY built from its headers, this connection's remote IP and
     * port, and the configured P-CSCF IP. The NOTIFY is written directly to the writer.
     */
    private void handleSubscribe(String message, PrintWriter writer) {
        SubscribeRequest request = new SubscribeRequest(message);
        String clientIp = clientSocket.getInetAddress().getHostAddress();
        String clientPort = String.valueOf(clientSocket.getPort());
        String notify = SipResponseBuilder.buildNotifyForSubscribe(
                request.getFrom(),
                request.getTo(),
                request.getContact(),
                request.getCallId(),
                request.getCSeq(),
                request.getEvent(),
                request.getUserAgent(),
                clientIp,
                clientPort,
                config.getPcscfIp(),
                request.getFromUserPart());
        // The flush is needed because the PrintWriter flushes by itself only on println.
        writer.print(notify);
        writer.flush();
    }

    /**
     * Handles an initial INVITE. It checks the callee named by the To tel URI, rewrites the
     * request for the callee's connection, starts QoS requests from the SDP, forwards the request,
     * and only then answers the caller with 100 Trying. If writing to the callee fails, the
     * callee's socket entry is dropped and the caller gets the server-error reply.
     */
    private void handleInvite(String message, PrintWriter writer) {
        logger.info("Processing INVITE request");
        String from = extractHeader(message, "From");
        String caller = extractUserPart(from);
        // The caller's socket entry is refreshed only when the From user part equals the MSISDN
        // this connection registered, so an INVITE cannot point another user's entry at this
        // socket.
        if (caller != null && caller.equals(msisdn)) {
            userService.saveSocket(caller, clientSocket);
            logger.info("Updated socket for caller: {}", caller);
        }

        String to = extractHeader(message, "To");
        // The callee must appear as a tel URI in To. With a sip URI, extractTelUri returns an
        // empty string and the existence check below decides the outcome.
        String calleeMsisdn = extractTelUri(to);

        logger.info("Call from {} to {}", caller, calleeMsisdn);

        if (!userService.existsMsisdn(calleeMsisdn)) {
            logger.warn("Callee {} not found in subscriber DB", calleeMsisdn);
            sendResponse(writer, SipResponseBuilder.buildNotFound(
                    extractHeader(message, "Via"),
                    to,
                    from,
                    extractHeader(message, "Call-ID"),
                    extractHeader(message, "CSeq"),
                    extractHeader(message, "Contact")));
            return;
        }

        // A known callee with no open socket gets the not-available reply instead of 404.
        Socket calleeSocket = userService.getSocket(calleeMsisdn);
        if (calleeSocket == null || calleeSocket.isClosed()) {
            logger.warn("Callee {} is temporarily unavailable", calleeMsisdn);
            sendResponse(writer, SipResponseBuilder.buildNotAvailable(
                    extractHeader(message, "Via"),
                    to,
                    from,
                    extractHeader(message, "Call-ID"),
                    extractHeader(message, "CSeq"),
                    extractHeader(message, "Contact"),
                    calleeMsisdn));
            return;
        }

        try {
            // The Request-URI is rebuilt as the callee's IMSI at the IP of the callee's
            // connection, always on port 5060, whatever port that TCP connection uses.
            String calleeImsi = userService.getImsiForMsisdn(calleeMsisdn);
            InetSocketAddress calleeAddress = (InetSocketAddress) calleeSocket.getRemoteSocketAddress();

            StringBuilder updatedInvite = new StringBuilder();
            updatedInvite.append("INVITE sip:")
                    .append(calleeImsi)
                    .append("@")
                    .append(calleeAddress.getAddress().getHostAddress())
                    .append(":5060 SIP/2.0\r\n");

            // The new Via goes first. Its branch is the z9hG4bK cookie followed by a dash-free
            // UUID of 32 hex characters. The original Via lines are copied below it, so responses
            // carry both, and removeTopVia later strips this one.
            updatedInvite.append("Via: SIP/2.0/TCP ")
                    .append(config.getPcscfIp())
                    .append(":")
                    .append(config.getPcscfPort())
                    .append(";branch=z9hG4bK")
                    .append(UUID.randomUUID().toString().replace("-", ""))
                    .append(";rport\r\n");

            boolean maxForwardsProcessed = false;
            boolean routeHeaderFound = false;
            String[] lines = message.split("\r\n");

            // Starts at 1 to skip the original start line, and stops at the first empty line, so
            // only headers are copied here; the body is added afterwards.
            for (int i = 1; i < lines.length; i++) {
                String line = lines[i];
                if (line.isEmpty()) break;

                // Only the first Max-Forwards is decremented, so 70 becomes 69. The name match is
                // case-sensitive, and an unparsable value falls through and is copied unchanged.
                if (!maxForwardsProcessed && line.startsWith("Max-Forwards:")) {
                    try {
                        int maxForwards = Integer.parseInt(line.substring(13).trim());
                        updatedInvite.append("Max-Forwards: ")
                                .append(maxForwards - 1)
                                .append("\r\n");
                        maxForwardsProcessed = true;
                        continue;
                    } catch (NumberFormatException e) {
                        logger.warn("Invalid Max-Forwards value");
                    }
                }

                // Each Route header is replaced by a loose-routing Route to the configured P-CSCF,
                // so three incoming Route lines give three identical copies.
                if (line.startsWith("Route:")) {
                    routeHeaderFound = true;
                    updatedInvite.append("Route: <sip:")
                            .append(config.getPcscfIp())
                            .append(":")
                            .append(config.getPcscfPort())
                            .append(";lr>\r\n");
                } else {
                    updatedInvite.append(line).append("\r\n");
                }
            }

            // Ensures at least one Route to the configured P-CSCF even when the caller sent none.
            if (!routeHeaderFound) {
                updatedInvite.append("Route: <sip:")
                        .append(config.getPcscfIp())
                        .append(":")
                        .append(config.getPcscfPort())
                        .append(";lr>\r\n");
            }

            // The body is copied unchanged after a blank line; without a body, only the blank line
            // closes the headers. Content-Length is copied as it was received.
            if (message.contains("\r\n\r\n")) {
                updatedInvite.append("\r\n")
                        .append(message.substring(message.indexOf("\r\n\r\n") + 4));
            } else {
                updatedInvite.append("\r\n");
            }

            // readSipMessage trimmed the body's trailing CR LF, so ensureMessageFormat adds one
            // back. An INVITE without a body already ends in CR LF CR LF here and is left
            // unchanged.
            String finalInvite = ensureMessageFormat(updatedInvite.toString());
            String sdpBody = "";
            if (finalInvite.contains("\r\n\r\n")) {
                sdpBody = finalInvite.substring(finalInvite.indexOf("\r\n\r\n") + 4);
            }
            // Base URL for the QoS and session calls, built from the N5 SBI IP and port in config
            // on every call.
            String n5BaseUrl = "http://" + config.getN5SbiIp() + ":" + config.getN5SbiPort() + "/api/nf";

            // The m= lines choose the QoS request: audio alone gives an audio PDU session request,
            // audio with video gives a video one, and anything else gives none. The UE address is
            // the IP of the socket stored for the caller.
            Map<String, Integer> mediaPorts = extractMediaPorts(sdpBody);

            if (mediaPorts.containsKey("audio") && !mediaPorts.containsKey("video")) {
                callType = "Audio";
                String ueIpAddress = userService.getSocket(caller).getInetAddress().getHostAddress();
                logger.info("Audio call detected - UE MSISDN IS : {}, UE IP Address is : {}, Audio port: {}", caller, ueIpAddress, mediaPorts.get("audio"));
                enforceQosForAudioPduSession(caller, ueIpAddress, mediaPorts.get("audio"), n5BaseUrl);
            } else if (mediaPorts.containsKey("audio") && mediaPorts.containsKey("video")) {
                callType = "Video";
                String ueIpAddress = userService.getSocket(caller).getInetAddress().getHostAddress();
                logger.info("Video call detected - UE MSISDN IS : {}, UE IP Address is : {}, Audio port: {}, Video port: {}", caller, ueIpAddress, mediaPorts.get("audio"), mediaPorts.get("video"));
                enforceQosForVideoPduSession(caller, ueIpAddress, mediaPorts.get("audio"), mediaPorts.get("video"), n5BaseUrl);
            } else {
                callType = "Unknown";
                logger.info("Unknown call type or no media ports found");
            }
            // The QoS calls are asynchronous, so forwarding does not wait for them to finish.
            OutputStream out = calleeSocket.getOutputStream();
            out.write(finalInvite.getBytes("UTF-8"));
            out.flush();
            logger.info("Forwarded INVITE to {}:\n{}", calleeMsisdn, finalInvite);

            // 100 Trying reaches the caller only after the forward has been written.
            sendResponse(writer, SipResponseBuilder.buildTrying(
                    extractHeader(message, "Via"),
                    to,
                    from,
                    extractHeader(message, "Call-ID"),
                    extractHeader(message, "CSeq")));

        } catch (IOException e) {
            logger.error("Failed to forward INVITE", e);
            // A failed write means the callee's connection cannot be used, so its entry is
            // dropped.
            userService.removeSocket(calleeMsisdn);
            sendResponse(writer, SipResponseBuilder.buildServerError());
        }
    }

    /**
     * Normalizes line endings and SDP, validates, then sends 1xx and most final responses to the
     * user in From, which for a response is whoever sent the request. A 183 Session Progress also
     * starts QoS for the callee's UE, and a 200 to INVITE or BYE updates the dialog flag.
     */
    private void handleResponse(String message, PrintWriter writer) {
        String n5BaseUrl = "http://" + config.getN5SbiIp() + ":" + config.getN5SbiPort() + "/api/nf";
        message = normalizeMessageFormat(message);
        if (!validateSipMessage(message)) {
            logger.error("Invalid SIP message format after normalization");
            return;
        }
        String[] lines = message.split("\r\n");
        String statusLine = lines[0];

        String callId = extractHeader(message, "Call-ID");
        String cseq = extractHeader(message, "CSeq");
        String from = extractHeader(message, "From");
        String to = extractHeader(message, "To");
        // User parts come from sip or tel URIs: a From of <sip:12345@host>;tag=x gives 12345.
        String caller = extractAnyUriUserPart(from);
        String callee = extractAnyUriUserPart(to);

        if (caller == null) {
            logger.error("Could not extract caller from From header");
            return;
        }

        logger.info("Processing {} response for call {}", statusLine, callId);

        // Codes 100 to 199 count as provisional. The 183 test must match the whole status line, so
        // any reason phrase other than exactly Session Progress skips QoS.
        if (statusLine.matches("SIP/2.0 1[0-9]{2}.*")) {
            if(statusLine.matches("SIP/2.0 183 Session Progress")){
                logger.info("Received 183 Session Progress for call {} and Caller is : {} and Callee is : {}", callId, caller, callee);
                String sdpBody = "";
                if (message.contains("\r\n\r\n")) {
                    sdpBody = message.substring(message.indexOf("\r\n\r\n") + 4);
                }
                Map<String, Integer> mediaPorts = extractMediaPorts(sdpBody);
                if (mediaPorts.containsKey("audio") && !mediaPorts.containsKey("video")) {
                    callType = "Audio";
                    // The callee's UE IP comes from the socket stored for the To user.
                    String ueIpAddress = userService.getSocket(callee).getInetAddress().getHostAddress();
                    logger.info("Audio call detected - UE MSISDN IS : {}, UE IP Address is : {}, Audio port: {}", callee, ueIpAddress, mediaPorts.get("audio"));
                    enforceQosForAudioPduSession(callee, ueIpAddress, mediaPorts.get("audio"), n5BaseUrl);
                } else if (mediaPorts.containsKey("audio") && mediaPorts.containsKey("video")) {
                    callType = "Video";
                    String ueIpAddress = userService.getSocket(callee).getInetAddress().getHostAddress();
                    logger.info("Video call detected - UE MSISDN IS : {}, UE IP Address is : {}, Audio port: {}, Video port: {}", callee, ueIpAddress, mediaPorts.get("audio"), mediaPorts.get("video"));
                    enforceQosForVideoPduSession(callee, ueIpAddress, mediaPorts.get("audio"), mediaPorts.get("video"), n5BaseUrl);
                } else {
                    callType = "Unknown";
                    logger.info("Unknown call type or no media ports found");
                }
            }
            handleProvisionalResponse(message, caller, writer, cseq);
        } else if (statusLine.matches("SIP/2.0 [2-6][0-9]{2}.*")) {
            if(cseq.contains("BYE")) {
                logger.info("200 Ok Response Recieved For BYE... Doing nothing");
            } else {
                handleFinalResponse(message, caller, writer);
            }
        }

        // Runs after forwarding, and only status 200 changes the flag: CSeq 1 INVITE sets it true,
        // so the next INVITE with this Call-ID is treated as a re-INVITE, and 2 BYE sets it false.
        if (statusLine.startsWith("SIP/2.0 200")) {
            if (cseq.endsWith("INVITE")) {
                userService.setDialogState(callId, true);
                logger.info("Dialog state updated for call {} : is : True ", callId);
            } else if (cseq.endsWith("BYE")) {
                userService.setDialogState(callId, false);
                logger.info("Dialog state updated for call {} : is : False ", callId);
            }
        }
    }

    /**
     * Turns bare LF or CR endings into CR LF; an existing CR LF matches the first alternative and
     * stays single. When there is a body, it rebuilds SDP and rewrites Content-Length to the
     * body's character count, so a 142-character body gets Content-Length: 142. A message without
     * a blank line only has its line endings changed.
     */
    private String normalizeMessageFormat(String message) {
        message = message.replaceAll("(\r\n|\n|\r)", "\r\n");

        if (message.contains("\r\n\r\n")) {
            String headers = message.substring(0, message.indexOf("\r\n\r\n"));
            String body = message.substring(message.indexOf("\r\n\r\n") + 4);

            // SDP is rebuilt only when the body contains v=0 and Content-Type names
            // application/sdp.
            if (body.contains("v=0") && extractHeader(message, "Content-Type").contains("application/sdp")) {
                body = normalizeSdpFormat(body);
            }

            // The rewrite matches the header name case-sensitively; a message without that exact
            // spelling keeps its original Content-Length.
            String newHeaders = headers.replaceAll("Content-Length:\\s*\\d+",
                    "Content-Length: " + body.length());

            return newHeaders + "\r\n\r\n" + body;
        }

        return message;
    }

    /**
     * Keeps only lines starting with a=, b=, c=, m=, o=, s=, t= or v=, each trimmed and ending in
     * CR LF, and drops every other line, such as i= or blank ones. For example, the lines v=0, i=x
     * and m=audio 4000 RTP/AVP 0 become v=0 and m=audio 4000 RTP/AVP 0, each ending in CR LF.
     */
    private String normalizeSdpFormat(String sdp) {
        sdp = sdp.trim();
        if (!sdp.endsWith("\r\n")) {
            sdp += "\r\n";
        }

        String[] lines = sdp.split("\r\n");
        StringBuilder normalized = new StringBuilder();

        for (String line : lines) {
            if (line.startsWith("a=") || line.startsWith("b=") || line.startsWith("c=") ||
                    line.startsWith("m=") || line.startsWith("o=") || line.startsWith("s=") ||
                    line.startsWith("t=") || line.startsWith("v=")) {
                normalized.append(line.trim()).append("\r\n");
            }
        }

        return normalized.toString();
    }

    /**
     * Removes the top Via, which for requests forwarded by handleInvite is the one added there,
     * and writes the response to the caller's socket. A failed write drops the caller's entry, and
     * nothing is sent when the caller has no open socket.
     */
    private void handleProvisionalResponse(String message, String caller,
                                           PrintWriter writer, String cseq) {
        String[] lines = message.split("\r\n");
        String statusLine = lines[0];
        String callId = extractHeader(message, "Call-ID");

        logger.debug("Processing provisional response {} for call {}", statusLine, callId);

        Socket callerSocket = userService.getSocket(caller);
        if (callerSocket != null && !callerSocket.isClosed()) {
            try {
                String modifiedResponse = removeTopVia(message);
                OutputStream out = callerSocket.getOutputStream();
                out.write(modifiedResponse.getBytes("UTF-8"));
                out.flush();
                logger.info("Forwarded provisional response to {}", caller);
            } catch (IOException e) {
                logger.error("Failed to forward provisional response to {}", caller, e);
                userService.removeSocket(caller);
            }
        } else {
            logger.warn("Caller socket not available for {}", caller);
        }
    }

    /**
     * Same forwarding as handleProvisionalResponse, used for final responses other than those to
     * BYE.
     */
    private void handleFinalResponse(String message, String caller, PrintWriter writer) {
        String[] lines = message.split("\r\n");
        String statusLine = lines[0];
        String callId = extractHeader(message, "Call-ID");

        logger.debug("Processing final response {} for call {}", statusLine, callId);

        Socket callerSocket = userService.getSocket(caller);
        if (callerSocket != null && !callerSocket.isClosed()) {
            try {
                String modifiedResponse = removeTopVia(message);
                OutputStream out = callerSocket.getOutputStream();
                out.write(modifiedResponse.getBytes("UTF-8"));
                out.flush();
                logger.info("Forwarded final response to {}", caller);
            } catch (IOException e) {
                logger.error("Failed to forward final response to {}", caller, e);
                userService.removeSocket(caller);
            }
        } else {
            logger.warn("Caller socket not available for {}", caller);
        }
    }
    /**
     * Answers the BYE sender with a locally built 200 OK first, then forwards a rewritten BYE to
     * the To user's connection. Only after that write succeeds is the dialog flag cleared and PDU
     * session deletion requested for both parties. The 200 OK goes out even when the recipient
     * cannot be found or reached.
     */
    private void handleBye(String message, PrintWriter writer) {
        logger.info("Processing BYE request");
        ByeRequest byeRequest = new ByeRequest();
        String sender = extractHeader(message, "From");
        String toHeader = extractHeader(message, "To");
        String requestUri = extractRequestUri(message);
        String callId = extractHeader(message, "Call-ID");
        String recipient = extractAnyUriUserPart(toHeader);
        String caller = extractAnyUriUserPart(sender);
        // The recipient's IMSI and connection address go into the local 200 OK; the address parts
        // are null when the recipient has no stored socket.
        String imsiValue = userService.getImsiForMsisdn(recipient);
        Socket toUserSocket = recipient == null ? null : userService.getSocket(recipient);
        String toUserIP = toUserSocket == null ? null : toUserSocket.getInetAddress().getHostAddress();
        String toUserPort = toUserSocket == null ? null : "" + toUserSocket.getPort();
        String okResponse = byeRequest.buildByeOkResponse(message, imsiValue, toUserIP, toUserPort);
        sendResponse(writer, okResponse);
        writer.flush();
        logger.info("Sent 200 OK for BYE to {}");
        logger.info("Extracted recipient: {}, requestUri: {}, callId: {}, recipientIP: {}, recipientPort: {}",
                recipient, requestUri, callId, toUserIP, toUserPort);
        // Stops before forwarding when To has no sip or tel user part, or the start line has no
        // Request-URI.
        if (recipient == null || requestUri == null) {
            logger.error("Failed to extract parties from BYE - To: {}, Request-URI: {}", toHeader, requestUri);
            return;
        }

        logger.info("Processing BYE for call {} from {} to {}", callId, sender, recipient);
        String forwardedBye = byeRequest.forwardByeRequest(message, recipient, config.getPcscfIp(), toUserIP, toUserPort);
        try {
            Socket recipientSocket = userService.getSocket(recipient);
            // An unavailable recipient ends processing here, leaving the dialog flag and the PDU
            // sessions unchanged.
            if (recipientSocket == null || recipientSocket.isClosed()) {
                logger.warn("Recipient {} not available for BYE forwarding", recipient);
                return;
            }
            OutputStream out = recipientSocket.getOutputStream();
            out.write(forwardedBye.getBytes("UTF-8"));
            out.flush();
            logger.info("Forwarded BYE to {}:\n{}", recipient, forwardedBye);
            userService.setDialogState(callId, false);
            logger.info("Dialog State Updated for call {} : is : False", callId);

            String n5BaseUrl = "http://" + config.getN5SbiIp() + ":" + config.getN5SbiPort() + "/api/nf";

            // Both deletions are asynchronous, and their failures only produce log lines.
            deletePduSession(caller, n5BaseUrl);
            deletePduSession(recipient, n5BaseUrl);
        } catch (IOException e) {
            logger.error("Failed to forward BYE to {}", recipient, e);
        }
    }
    /**
     * Follows the same pattern as handleBye: a local reply first, then forwarding to the To user,
     * and after a successful write the dialog flag is cleared and deletion requested for both
     * parties. Here the recipient's IMSI also goes into the forwarded CANCEL.
     */
    private void handleCancel(String message, PrintWriter writer) {
        logger.info("Processing CANCEL request");
        CancelRequest cancelRequest = new CancelRequest();
        String sender = extractHeader(message, "From");
        String toHeader = extractHeader(message, "To");
        String requestUri = extractRequestUri(message);
        String callId = extractHeader(message, "Call-ID");
        String recipient = extractAnyUriUserPart(toHeader);
        String caller = extractAnyUriUserPart(sender);
        String imsiValue = userService.getImsiForMsisdn(recipient);
        Socket toUserSocket = recipient == null ? null : userService.getSocket(recipient);
        String toUserIP = toUserSocket == null ? null : toUserSocket.getInetAddress().getHostAddress();
        String toUserPort = toUserSocket == null ? null : "" + toUserSocket.getPort();
        String cancelResponse = cancelRequest.buildCancelResponse(message, imsiValue, toUserIP, toUserPort);
        sendResponse(writer, cancelResponse);
        writer.flush();
        logger.info("Sent 200 OK for CANCEL to {}");
        logger.info("Extracted recipient: {}, requestUri: {}, callId: {}, recipientIP: {}, recipientPort: {}",
                recipient, requestUri, callId, toUserIP, toUserPort);
        if (recipient == null || requestUri == null) {
            logger.error("Failed to extract parties from CANCEL - To: {}, Request-URI: {}", toHeader, requestUri);
            return;
        }

        logger.info("Processing CANCEL for call {} from {} to {}", callId, sender, recipient);
        String forwardedCancel = cancelRequest.forwardCancelRequest(message, imsiValue, recipient, config.getPcscfIp(), toUserIP, toUserPort);
        try {
            Socket recipientSocket = userService.getSocket(recipient);
            if (recipientSocket == null || recipientSocket.isClosed()) {
                logger.warn("Recipient {} not available for BYE forwarding", recipient);
                return;
            }
            OutputStream out = recipientSocket.getOutputStream();
            out.write(forwardedCancel.getBytes("UTF-8"));
            out.flush();
            logger.info("Forwarded CANCEL to {}:\n{}", recipient, forwardedCancel);
            userService.setDialogState(callId, false);
            logger.info("Dialog State Updated for call {} : is : False", callId);

            String n5BaseUrl = "http://" + config.getN5SbiIp() + ":" + config.getN5SbiPort() + "/api/nf";

            deletePduSession(caller, n5BaseUrl);
            deletePduSession(recipient, n5BaseUrl);
        } catch (IOException e) {
            logger.error("Failed to forward CANCEL to {}", recipient, e);
        }
    }

    /**
     * Returns the first user part after sip: or tel:, ending at @, ; or >, so
     * <tel:+12345;phone-context=x> gives +12345. A null header or no match gives null, unlike
     * extractTelUri and extractUserPart, which return an empty string.
     */
    private String extractAnyUriUserPart(String header) {
        if (header == null) return null;
        Pattern pattern = Pattern.compile("(?:tel|sip):([^@;>]+)");
        Matcher matcher = pattern.matcher(header);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Returns the second space-separated token of the start line, so BYE sip:a@b SIP/2.0 gives
     * sip:a@b. A message with no CR LF makes substring throw, which is caught and turned into
     * null.
     */
    private String extractRequestUri(String message) {
        try {
            String startLine = message.substring(0, message.indexOf("\r\n"));
            String[] parts = startLine.split(" ");
            if (parts.length < 2) return null;
            return parts[1];
        } catch (Exception e) {
            logger.error("Request-URI extraction error: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Forwards a PRACK to the callee named by the To tel URI, with a new Via added and Route
     * headers removed, then decrements Max-Forwards and cancels any pending timer for the
     * acknowledged RSeq. The sender gets no reply, and errors only produce log lines.
     */
    private void handlePrack(String message) {
        try {
            String callId = extractHeader(message, "Call-ID");
            String toHeader = extractHeader(message, "To");
            String callee = extractTelUri(toHeader);

            if (callee == null || callee.isEmpty()) {
                logger.error("Could not determine callee from To header");
                return;
            }

            Socket calleeSocket = userService.getSocket(callee);
            if (calleeSocket == null || calleeSocket.isClosed()) {
                logger.warn("Callee {} not available for PRACK forwarding", callee);
                return;
            }

            String serverVia = "Via: SIP/2.0/TCP " + config.getPcscfIp() + ":" + config.getPcscfPort() +
                    ";branch=z9hG4bK" + UUID.randomUUID().toString().replace("-", "") + ";rport\r\n";

            StringBuilder modifiedPrack = new StringBuilder();
            String[] lines = message.split("\r\n");

            modifiedPrack.append(lines[0]).append("\r\n");
            modifiedPrack.append(serverVia);

            boolean headersFinished = false;
            for (int i = 1; i < lines.length; i++) {
                String line = lines[i];

                // The first blank line marks the start of the body. Route lines are dropped only
                // among headers, matched case-insensitively after trimming.
                if (line.trim().isEmpty()) {
                    headersFinished = true;
                    modifiedPrack.append("\r\n");
                } else if (!headersFinished) {
                    if (!line.trim().toLowerCase().startsWith("route:")) {
                        modifiedPrack.append(line).append("\r\n");
                    }
                } else {
                    modifiedPrack.append(line).append("\r\n");
                }
            }

            // readSipMessage trims, so a PRACK without a body arrives with no blank line; this
            // appends the CR LF that closes the header section.
            if (!message.endsWith("\r\n\r\n") && !message.contains("\r\n\r\n")) {
                modifiedPrack.append("\r\n");
            }

            // Applied to the rebuilt text, so Max-Forwards: 70 goes out as Max-Forwards: 69.
            String finalPrack = decrementMaxForwards(modifiedPrack.toString());

            OutputStream out = calleeSocket.getOutputStream();
            byte[] prackBytes = finalPrack.getBytes("UTF-8");
            out.write(prackBytes);
            out.write("\r\n".getBytes("UTF-8"));
            out.flush();

            logger.debug("Forwarded PRACK ({} bytes) to {}", prackBytes.length, callee);

            // RAck holds the RSeq, the CSeq number and the method, for example 1 314 INVITE. Its
            // first token, 1 here, forms the timer key Call-ID-1.
            String rack = extractHeader(message, "RAck");
            if (rack != null) {
                String[] rackParts = rack.split(" ");
                if (rackParts.length >= 1) {
                    cancelPrackTimer(callId, rackParts[0]);
                }
            }
        } catch (Exception e) {
            logger.error("Error processing PRACK", e);
        }
    }

    /**
     * Rewrites only the first Max-Forwards header, matched case-sensitively, so Max-Forwards:70
     * becomes Max-Forwards: 69. Digits too large for an int throw NumberFormatException, which is
     * logged, and the message is returned unchanged.
     */
    private String decrementMaxForwards(String message) {
        Pattern pattern = Pattern.compile("Max-Forwards:\\s*(\\d+)");
        Matcher matcher = pattern.matcher(message);

        if (matcher.find()) {
            try {
                int maxForwards = Integer.parseInt(matcher.group(1));
                return message.replaceFirst("Max-Forwards:\\s*\\d+",
                        "Max-Forwards: " + (maxForwards - 1));
            } catch (NumberFormatException e) {
                logger.warn("Invalid Max-Forwards value");
            }
        }
        return message;
    }

    /**
     * Removes the first Via line, found after the start line by exactly Via: or via:. For a 180
     * Ringing with Via: A and then Via: B, the text from the CR LF before Via: A up to the CR LF
     * that ends it is cut, leaving Via: B right after the status line. Without a start line or a
     * matching Via, the message is returned unchanged.
     */
    private String removeTopVia(String message) {
        int firstLineEnd = message.indexOf("\r\n");
        if (firstLineEnd == -1) return message;

        int viaStart = message.indexOf("\r\nVia:");
        if (viaStart == -1) {
            viaStart = message.indexOf("\r\nvia:");
            if (viaStart == -1) return message;
        }

        // Searching from viaStart + 1 skips the CR LF before the Via line, so the CR LF found is
        // the one that ends it.
        int viaEnd = message.indexOf("\r\n", viaStart + 1);
        if (viaEnd == -1) viaEnd = message.length();

        String modified = message.substring(0, viaStart) +
                message.substring(viaEnd);

        return ensureMessageFormat(modified);
    }

    /**
     * A message already ending in CR LF CR LF is returned unchanged. One that has a blank line
     * elsewhere, meaning it has a body, gets one CR LF appended, so a body ending in v=0 then ends
     * in v=0 and CR LF. Any other message gets CR LF CR LF to close its headers.
     */
    private String ensureMessageFormat(String message) {
        if (!message.endsWith("\r\n\r\n")) {
            return message.contains("\r\n\r\n") ? message + "\r\n" : message + "\r\n\r\n";
        }
        return message;
    }

    /**
     * Accepts a status line, or one of seven request methods followed by a space. Responses must
     * also have Via, From, To, Call-ID and CSeq. A Content-Length must parse and be within 2
     * characters of the actual body length: a declared 150 passes for bodies of 148 to 152
     * characters but fails for 153.
     */
    private boolean validateSipMessage(String message) {
        if (message == null || message.isEmpty()) {
            return false;
        }

        if (!message.startsWith("SIP/2.0") &&
                !message.startsWith("REGISTER ") &&
                !message.startsWith("INVITE ") &&
                !message.startsWith("BYE ") &&
                !message.startsWith("PRACK ") &&
                !message.startsWith("ACK ") &&
                !message.startsWith("CANCEL ") &&
                !message.startsWith("SUBSCRIBE ")) {
            return false;
        }

        // Header presence relies on extractHeader returning an empty string, never null, for an
        // absent header.
        if (message.startsWith("SIP/2.0")) {
            String[] requiredHeaders = {"Via", "From", "To", "Call-ID", "CSeq"};
            for (String header : requiredHeaders) {
                if (extractHeader(message, header).isEmpty()) {
                    logger.warn("Missing required header: {}", header);
                    return false;
                }
            }
        }

        String contentLengthHeader = extractHeader(message, "Content-Length");
        if (!contentLengthHeader.isEmpty()) {
            try {
                int declaredLength = Integer.parseInt(contentLengthHeader.trim());
                String body = message.contains("\r\n\r\n") ?
                        message.substring(message.indexOf("\r\n\r\n") + 4) : "";

                if (Math.abs(declaredLength - body.length()) > 2) {
                    logger.warn("Significant Content-Length mismatch: declared={}, actual={}",
                            declaredLength, body.length());
                    return false;
                }

                if (declaredLength != body.length()) {
                    logger.debug("Minor Content-Length discrepancy: declared={}, actual={}",
                            declaredLength, body.length());
                }
            } catch (NumberFormatException e) {
                logger.warn("Invalid Content-Length value: {}", contentLengthHeader);
                return false;
            }
        }

        return true;
    }

    /**
     * The key is the Call-ID, a dash and the RSeq. Only when a timer was pending is it cancelled
     * and the time stored in processedResponses; an unknown key does nothing.
     */
    private void cancelPrackTimer(String callId, String rseq) {
        Timer timer = pendingPracks.remove(callId + "-" + rseq);
        if (timer != null) {
            timer.cancel();
            processedResponses.put(callId + "-" + rseq, System.currentTimeMillis());
        }
    }

    /**
     * Cancels leftover PRACK timers, drops processedResponses entries older than 60,000 ms,
     * releases this connection's socket entry and closes the socket. An IOException from closing
     * is logged and goes no further.
     */
    private void cleanup() {
        try {
            pendingPracks.values().forEach(Timer::cancel);
            pendingPracks.clear();

            processedResponses.entrySet().removeIf(entry ->
                    System.currentTimeMillis() - entry.getValue() > 60000);

            // The entry is removed only if it still points to this socket. If the same MSISDN has
            // since registered on a newer connection, that newer entry is kept.
            if (msisdn != null && userService.getSocket(msisdn) == clientSocket) {
                userService.removeSocket(msisdn);
            }

            if (!clientSocket.isClosed()) {
                clientSocket.close();
            }
            logger.info("Connection closed for {}",
                    clientSocket.getRemoteSocketAddress());
        } catch (IOException e) {
            logger.warn("Error during cleanup", e);
        }
    }

    /**
     * Parses the text after the first colon, so Content-Length: 120 gives 120. Values below 0 or
     * above 16384, non-numbers and a missing value all end as IOException; the range check's own
     * IOException is caught below and thrown again wrapped.
     */
    private int parseContentLength(String contentLengthHeader) throws IOException {
        try {
            int length = Integer.parseInt(contentLengthHeader.split(":")[1].trim());
            if (length < 0 || length > 16384) {
                throw new IOException("Invalid Content-Length value");
            }
            return length;
        } catch (Exception e) {
            logger.warn("Invalid Content-Length header: {}", contentLengthHeader);
            throw new IOException("Invalid Content-Length", e);
        }
    }

    /**
     * Turns on TCP keep-alive and no-delay, and sets the read timeout. When the os.name property
     * contains linux, close waits up to 10 seconds for unsent data, and the performance
     * preferences rank latency first (2), bandwidth second (1) and connection time last (0).
     */
    private void configureSocket() throws SocketException {
        clientSocket.setKeepAlive(true);
        clientSocket.setTcpNoDelay(true);
        clientSocket.setSoTimeout(SOCKET_TIMEOUT);

        if (System.getProperty("os.name").toLowerCase().contains("linux")) {
            clientSocket.setSoLinger(true, 10);
            clientSocket.setPerformancePreferences(0, 2, 1);
        }
    }

    /**
     * The flush is required because the writer's auto-flush only reacts to println. The trace
     * entry logs just the first line of the response.
     */
    private void sendResponse(PrintWriter writer, String response) {
        writer.print(response);
        writer.flush();
        logger.trace("Sent response: {}", response.split("\r\n")[0]);
    }

    /**
     * Returns the trimmed value from the first line that starts with the name and a colon,
     * compared case-insensitively, so call-id: abc@h gives abc@h for Call-ID. Returns an empty
     * string when no line matches, and never null. Body lines are scanned as well.
     */
    private String extractHeader(String message, String headerName) {
        for (String line : message.split("\r\n")) {
            if (line.toLowerCase().startsWith(headerName.toLowerCase() + ":")) {
                return line.substring(line.indexOf(":") + 1).trim();
            }
        }
        return "";
    }

    /**
     * Returns the text between the first sip: and the first @, so <sip:12345@host>;tag=1 gives
     * 12345. start > 3 tests that sip: was found, because indexOf returns -1 and -1 plus 4 is 3.
     * Tel URIs, or an @ that does not follow sip:, give an empty string.
     */
    private String extractUserPart(String header) {
        int start = header.indexOf("sip:") + 4;
        int end = header.indexOf("@");
        if (start > 3 && end > start) {
            return header.substring(start, end);
        }
        return "";
    }

    /**
     * Returns what follows tel: up to the nearer of ; and >, or to the end of the text.
     * <tel:+12345;phone-context=x> gives +12345 because ; comes first, and <tel:+12345>;tag=a
     * gives +12345 because > comes first. With no tel: the result is an empty string, never null.
     */
    private String extractTelUri(String toHeader) {
        int telIndex = toHeader.indexOf("tel:");
        if (telIndex == -1) {
            return "";
        }

        int endIndex = toHeader.indexOf(';', telIndex);
        int angleIndex = toHeader.indexOf('>', telIndex);
        if (endIndex == -1 || (angleIndex != -1 && angleIndex < endIndex)) {
            endIndex = angleIndex;
            if (endIndex == -1) {
                endIndex = toHeader.length();
            }
        }

        return toHeader.substring(telIndex + 4, endIndex);
    }

    /**
     * Forwards an ACK to the To user, named by a sip or tel URI, with a new Via and no Route
     * headers. It works like handlePrack but leaves Max-Forwards unchanged and sends nothing back,
     * since ACK gets no response. On any error, the socket entry named by the To tel URI is
     * removed; for a sip URI that name is an empty string.
     */
    private void handleAck(String message, PrintWriter writer) {
        try {
            String callId = extractHeader(message, "Call-ID");
            String toHeader = extractHeader(message, "To");
            String callee = extractAnyUriUserPart(toHeader);

            if (callee == null || callee.isEmpty()) {
                logger.error("Could not determine callee from To header in ACK");
                return;
            }

            Socket calleeSocket = userService.getSocket(callee);
            if (calleeSocket == null || calleeSocket.isClosed()) {
                logger.warn("Callee {} not available for ACK forwarding", callee);
                return;
            }

            String serverVia = "Via: SIP/2.0/TCP " + config.getPcscfIp() + ":" + config.getPcscfPort() +
                    ";branch=z9hG4bK" + UUID.randomUUID().toString().replace("-", "") + ";rport\r\n";
            StringBuilder modifiedAck = new StringBuilder();
            String[] lines = message.split("\r\n");
            modifiedAck.append(lines[0]).append("\r\n");
            modifiedAck.append(serverVia);

            boolean headersFinished = false;
            for (int i = 1; i < lines.length; i++) {
                String line = lines[i];
                if (line.trim().isEmpty()) {
                    headersFinished = true;
                    modifiedAck.append("\r\n");
                } else if (!headersFinished) {
                    if (!line.trim().toLowerCase().startsWith("route:")) {
                        modifiedAck.append(line).append("\r\n");
                    }
                } else {
                    modifiedAck.append(line).append("\r\n");
                }
            }

            // Restores the blank line that readSipMessage's trim removed from an ACK without a
            // body.
            if (!message.endsWith("\r\n\r\n") && !message.contains("\r\n\r\n")) {
                modifiedAck.append("\r\n");
            }

            OutputStream out = calleeSocket.getOutputStream();
            out.write(modifiedAck.toString().getBytes("UTF-8"));
            out.flush();
            logger.info("Forwarded ACK to {} with added Via and removed Route", callee);
        } catch (Exception e) {
            logger.error("Error processing ACK", e);
            String callee = extractTelUri(extractHeader(message, "To"));
            if (callee != null) {
                userService.removeSocket(callee);
            }
        }
    }

    /**
     * Maps each m= line's media type to its port, so m=audio 49170 RTP/AVP 0 gives audio=49170; a
     * later line of the same type overwrites an earlier one. A port with a count, such as 49170/2,
     * fails to parse and is skipped with a warning. A null or empty SDP gives an empty map.
     */
    private Map<String, Integer> extractMediaPorts(String sdpBody) {
        Map<String, Integer> mediaPorts = new HashMap<>();
        if (sdpBody == null || sdpBody.isEmpty()) {
            return mediaPorts;
        }

        String[] lines = sdpBody.split("\r\n");
        String currentMediaType = null;

        for (String line : lines) {
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                if (parts.length >= 2) {
                    currentMediaType = parts[0];
                    try {
                        int port = Integer.parseInt(parts[1]);
                        mediaPorts.put(currentMediaType, port);
                    } catch (NumberFormatException e) {
                        logger.warn("Invalid port number in SDP: {}", parts[1]);
                    }
                }
            }
        }
        return mediaPorts;
    }

    /**
     * The future from QosEnforcementService is not waited on. exceptionally only logs the failure
     * and completes with null, so a failure reported through the future produces just a log line.
     */
    private void enforceQosForAudioPduSession(String caller, String ueIpAddress, Integer audioPort, String n5BaseUrl) {
        logger.info("Async QoS enforcement initiated for Audio PDU Session - Caller: {}, UE IP: {}, Audio Port: {}",
                caller, ueIpAddress, audioPort);

        qosEnforcementService.enforceAudioQosAsync(caller, ueIpAddress, audioPort, n5BaseUrl)
                .exceptionally(ex -> {
                    logger.error("Async QoS enforcement failed for audio: {}", ex.getMessage());
                    return null;
                });
    }

    /**
     * Same pattern as the audio method, carrying both the audio and the video port.
     */
    private void enforceQosForVideoPduSession(String caller, String ueIpAddress, Integer audioPort, Integer videoPort, String n5BaseUrl) {
        logger.info("Async QoS enforcement initiated for Video PDU Session - Caller: {}, UE IP: {}, Audio Port: {}, Video Port: {}",
                caller, ueIpAddress, audioPort, videoPort);
        qosEnforcementService.enforceVideoQosAsync(caller, ueIpAddress, audioPort, videoPort, n5BaseUrl)
                .exceptionally(ex -> {
                    logger.error("Async QoS enforcement failed for video: {}", ex.getMessage());
                    return null;
                });
    }

    /**
     * Same pattern for session deletion. handleBye and handleCancel call it once for the caller
     * and once for the recipient.
     */
    private void deletePduSession(String caller, String n5BaseUrl) {
        logger.info("Async PDU session deletion initiated for User: {}", caller);
         qosEnforcementService.deletePduSessionAsync(caller, n5BaseUrl)
                .exceptionally(ex -> {
                    logger.error("Async PDU session deletion failed: {}", ex.getMessage());
                    return null;
                });
    }



    /**
     * Handles an INVITE inside an existing dialog. Unlike handleInvite, 100 Trying is sent first;
     * then the callee's connection is checked, the SDP is compared with the stored callType, and
     * the request is rebuilt and forwarded. callType changes only after the write succeeds, so a
     * failed forward keeps the old type for the next comparison.
     */
    private void handleReInvite(String message, PrintWriter writer) {
        logger.info("Processing re-INVITE request for media modification");

        // Extract parties and call info
        String from = extractHeader(message, "From");
        String caller = extractAnyUriUserPart(from);
        String to = extractHeader(message, "To");
        // Unlike handleInvite, the callee may be named by a sip or a tel URI, and no existence
        // check comes before the socket lookup.
        String calleeMsisdn = extractAnyUriUserPart(to);
        String callId = extractHeader(message, "Call-ID");

        logger.info("re-INVITE for call {} from {} to {}", callId, caller, calleeMsisdn);

        // Send 100 Trying response
        sendResponse(writer, SipResponseBuilder.buildTrying(
                extractHeader(message, "Via"),
                to,
                from,
                callId,
                extractHeader(message, "CSeq")));

        // Get callee socket
        Socket calleeSocket = userService.getSocket(calleeMsisdn);
        // The not-available reply follows the 100 Trying already sent for this request.
        if (calleeSocket == null || calleeSocket.isClosed()) {
            logger.warn("Callee {} not available for re-INVITE", calleeMsisdn);
            sendResponse(writer, SipResponseBuilder.buildNotAvailable(
                    extractHeader(message, "Via"),
                    to,
                    from,
                    callId,
                    extractHeader(message, "CSeq"),
                    extractHeader(message, "Contact"),
                    calleeMsisdn));
            return;
        }

        try {
            // Extract SDP and determine new call type
            String sdpBody = "";
            if (message.contains("\r\n\r\n")) {
                sdpBody = message.substring(message.indexOf("\r\n\r\n") + 4);
            }
            Map<String, Integer> mediaPorts = extractMediaPorts(sdpBody);
            // The classification is the same as the inline checks in handleInvite and
            // handleResponse.
            String newCallType = determineCallType(mediaPorts);

            logger.info("re-INVITE media change detected: {} -> {}", callType, newCallType);

            // Log the call type change; no QoS request is sent here
            String n5BaseUrl = "http://" + config.getN5SbiIp() + ":" + config.getN5SbiPort() + "/api/nf";

            // A branch is taken only when the type changes: a stored Audio type and a new SDP with
            // audio and video lines takes the Video branch. Either branch looks up the caller's
            // stored socket for its IP.
            if (newCallType.equals("Audio") && !callType.equals("Audio")) {
                logger.info("Audio call detected - UE MSISDN IS : {}, Audio port: {}", caller, mediaPorts.get("audio"));
                String ueIpAddress = userService.getSocket(caller).getInetAddress().getHostAddress();

            } else if (newCallType.equals("Video") && !callType.equals("Video")) {
                logger.info("Video call detected - UE MSISDN IS : {}, Audio port: {}, Video port: {}", caller, mediaPorts.get("audio"), mediaPorts.get("video"));
                String ueIpAddress = userService.getSocket(caller).getInetAddress().getHostAddress();
            } else {
                logger.info("No QoS change needed for call type: {}", newCallType);
            }

            // Build and forward re-INVITE (similar to handleInvite)
            String calleeImsi = userService.getImsiForMsisdn(calleeMsisdn);
            InetSocketAddress calleeAddress = (InetSocketAddress) calleeSocket.getRemoteSocketAddress();

            StringBuilder updatedReInvite = new StringBuilder();
            updatedReInvite.append("INVITE sip:")
                    .append(calleeImsi)
                    .append("@")
                    .append(calleeAddress.getAddress().getHostAddress())
                    .append(":5060 SIP/2.0\r\n");

            updatedReInvite.append("Via: SIP/2.0/TCP ")
                    .append(config.getPcscfIp())
                    .append(":")
                    .append(config.getPcscfPort())
                    .append(";branch=z9hG4bK")
                    .append(UUID.randomUUID().toString().replace("-", ""))
                    .append(";rport\r\n");

            // Copy other headers from original message
            boolean maxForwardsProcessed = false;
            boolean routeHeaderFound = false;
            String[] lines = message.split("\r\n");

            for (int i = 1; i < lines.length; i++) {
                String line = lines[i];
                if (line.isEmpty()) break;

                if (!maxForwardsProcessed && line.startsWith("Max-Forwards:")) {
                    try {
                        int maxForwards = Integer.parseInt(line.substring(13).trim());
                        updatedReInvite.append("Max-Forwards: ")
                                .append(maxForwards - 1)
                                .append("\r\n");
                        maxForwardsProcessed = true;
                        continue;
                    } catch (NumberFormatException e) {
                        logger.warn("Invalid Max-Forwards value");
                    }
                }

                if (line.startsWith("Route:")) {
                    routeHeaderFound = true;
                    updatedReInvite.append("Route: <sip:")
                            .append(config.getPcscfIp())
                            .append(":")
                            .append(config.getPcscfPort())
                            .append(";lr>\r\n");
                } else {
                    updatedReInvite.append(line).append("\r\n");
                }
            }

            if (!routeHeaderFound) {
                updatedReInvite.append("Route: <sip:")
                        .append(config.getPcscfIp())
                        .append(":")
                        .append(config.getPcscfPort())
                        .append(";lr>\r\n");
            }

            // Copy body (SDP)
            if (message.contains("\r\n\r\n")) {
                updatedReInvite.append("\r\n")
                        .append(message.substring(message.indexOf("\r\n\r\n") + 4));
            } else {
                updatedReInvite.append("\r\n");
            }

            // Restores the body's trailing CR LF, which readSipMessage's trim removed.
            String finalReInvite = ensureMessageFormat(updatedReInvite.toString());

            OutputStream out = calleeSocket.getOutputStream();
            out.write(finalReInvite.getBytes("UTF-8"));
            out.flush();
            logger.info("Forwarded re-INVITE to {} for media modification", calleeMsisdn);

            // Update call type
            callType = newCallType;

        } catch (IOException e) {
            logger.error("Failed to forward re-INVITE", e);
            sendResponse(writer, SipResponseBuilder.buildServerError());
        }
    }

    /**
     * Audio alone gives Audio, audio with video gives Video, and video alone or no media gives
     * Unknown.
     */
    private String determineCallType(Map<String, Integer> mediaPorts) {
        if (mediaPorts.containsKey("audio") && !mediaPorts.containsKey("video")) {
            return "Audio";
        } else if (mediaPorts.containsKey("audio") && mediaPorts.containsKey("video")) {
            return "Video";
        } else {
            return "Unknown";
        }
    }
}
