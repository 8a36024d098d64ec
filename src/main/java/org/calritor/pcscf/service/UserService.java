/*
 * Keeps three in-memory registries: a session per MSISDN holding a socket and an expiry time, an
 * IMSI-to-MSISDN map read from a JSON file at startup, and a dialog flag per call ID. init() loads
 * the map and then starts a thread that sweeps out expired sessions once a minute and closes their
 * sockets. Sessions expire SESSION_TIMEOUT milliseconds after saveSocket stores them, and the read
 * methods also treat expired or closed sockets as absent.
 */
package org.calritor.pcscf.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.calritor.pcscf.model.UserSession;
import org.springframework.stereotype.Service;

@Service
public class UserService {
    private static final Logger logger = LogManager.getLogger(UserService.class);
    private static final long SESSION_TIMEOUT = 600_000L; // 10 minutes in milliseconds

    private final ConcurrentHashMap<String, UserSession> socketMap = new ConcurrentHashMap<>();
    /**
     * This field is not final because loadImsiMsisdnMap replaces it with the map Jackson returns.
     * If loading fails, it stays this empty map.
     */
    private Map<String, String> imsiToMsisdnMap = new ConcurrentHashMap<>();
    private final Map<String, Boolean> dialogStates = new ConcurrentHashMap<>();

    // Dialog management
    public boolean isInDialog(String callId) {
        // Unknown call IDs count as not in a dialog.
        return dialogStates.getOrDefault(callId, false);
    }

    public void setDialogState(String callId, boolean inDialog) {
        dialogStates.put(callId, inDialog);
    }

    public void removeDialogState(String callId) {
        dialogStates.remove(callId);
    }

    public boolean existsMsisdn(String msisdn) {
        return imsiToMsisdnMap.containsValue(msisdn);
    }

    public String getMsisdnForImsi(String imsi) {
        return imsiToMsisdnMap.get(imsi);
    }

    public String getImsiForMsisdn(String msisdn) {
        // This scan is linear in the subscriber count. If several IMSIs share one MSISDN, the
        // first entry in iteration order wins, and null is returned when none match.
        return imsiToMsisdnMap.entrySet().stream()
                .filter(entry -> entry.getValue().equals(msisdn))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    // Socket management
    public boolean hasActiveSocket(String msisdn) {
        UserSession session = socketMap.get(msisdn);
        // A session saved at t=1000 has expiry 601000, so it counts as active through t=600999.
        return session != null &&
                !session.getSocket().isClosed() &&
                System.currentTimeMillis() < session.getExpires();
    }

    public void saveSocket(String msisdn, Socket socket) {
        try {
            // Saving the same still-active socket again returns here, so it does not extend the
            // expiry.
            if (hasActiveSocket(msisdn) && socketMap.get(msisdn).getSocket() == socket) {
                logger.debug("Active socket already exists for {}", msisdn);
                return;
            }

            // Replace the session and close the previous socket if still open
            UserSession newSession = new UserSession(socket, System.currentTimeMillis() + SESSION_TIMEOUT);
            // put returns the replaced session. The old socket is closed only if it is a different
            // socket that is still open.
            UserSession oldSession = socketMap.put(msisdn, newSession);
            if (oldSession != null && oldSession.getSocket() != socket && !oldSession.getSocket().isClosed()) {
                oldSession.getSocket().close();
                logger.info("Closed previous socket for MSISDN: {}", msisdn);
            }

            logger.info("Socket saved for MSISDN: {}", msisdn);
        } catch (IOException e) {
            // The new session is already stored by this point, so a failed close leaves only the
            // old socket open.
            logger.error("Error closing old socket", e);
        } catch (Exception e) {
            logger.error("Failed to save socket for MSISDN: {}", msisdn, e);
        }
    }

    public Socket getSocket(String msisdn) {
        UserSession session = socketMap.get(msisdn);
        if (session != null) {
            // This check uses > while hasActiveSocket uses <. At exactly the expiry millisecond,
            // getSocket still returns the socket but hasActiveSocket reports false.
            if (System.currentTimeMillis() > session.getExpires()) {
                removeSocket(msisdn);
                return null;
            }
            Socket socket = session.getSocket();
            if (socket != null && !socket.isClosed()) {
                return socket;
            } else {
                // The entry is only dropped here, because its socket is already closed or null.
                socketMap.remove(msisdn); // Remove stale session
                logger.warn("Removed stale socket for MSISDN: {}", msisdn);
            }
        }
        return null;
    }

    public void removeSocket(String msisdn) {
        try {
            UserSession session = socketMap.remove(msisdn);
            if (session != null && session.getSocket() != null && !session.getSocket().isClosed()) {
                session.getSocket().close();
                logger.info("Socket removed and closed for MSISDN: {}", msisdn);
            }
        } catch (Exception e) {
            logger.error("Failed to remove socket for MSISDN: {}", msisdn, e);
        }
    }

    @PostConstruct
    public void init() {
        loadImsiMsisdnMap();
        initCleanup();
    }

    private void loadImsiMsisdnMap() {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            File file = new File("/etc/ios-mcn/subscribers.json");
            imsiToMsisdnMap = objectMapper.readValue(file, new TypeReference<Map<String, String>>() {});
            logger.info("Loaded IMSI-MSISDN mapping from /etc/ios-mcn/subscribers.json, size: {}", imsiToMsisdnMap.size());
            
            // Log the mappings for debugging
            logger.info("IMSI-MSISDN mappings: {}", imsiToMsisdnMap);
        } catch (IOException e) {
            // With no mapping loaded, existsMsisdn is false and getMsisdnForImsi returns null for
            // every input.
            logger.error("Failed to load IMSI-MSISDN mapping from /etc/ios-mcn/subscribers.json", e);
        }
    }

    // Removes expired sessions and closes their sockets
    public synchronized void cleanupExpiredSessions() {
        long now = System.currentTimeMillis();
        // An expired entry is removed even when closing its socket throws, because shouldRemove is
        // returned after the catch.
        socketMap.entrySet().removeIf(entry -> {
            boolean shouldRemove = now > entry.getValue().getExpires();
            if (shouldRemove) {
                try {
                    if (!entry.getValue().getSocket().isClosed()) {
                        entry.getValue().getSocket().close();
                    }
                    logger.info("Cleaned up expired session for {}", entry.getKey());
                } catch (IOException e) {
                    logger.warn("Error cleaning up socket", e);
                }
            }
            return shouldRemove;
        });
    }

    // Starts a background thread that cleans up expired sessions
    private void initCleanup() {
        Thread cleanupThread = new Thread(() -> {
            while (true) {
                try {
                    cleanupExpiredSessions();
                    // The sweep runs before the sleep, so the first sweep happens at startup. An
                    // expired session can then linger up to about a minute unless getSocket
                    // reaches it first.
                    Thread.sleep(60_000); // Run every minute
                } catch (InterruptedException e) {
                    // An interrupt is the only way this loop ends; the flag is restored before
                    // exiting.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }, "SessionCleanupThread");
        cleanupThread.start();
    }
}
