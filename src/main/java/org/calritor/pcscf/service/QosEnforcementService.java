package org.calritor.pcscf.service;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class QosEnforcementService {

    private static final Logger logger = LogManager.getLogger(QosEnforcementService.class);
    private final RestTemplate restTemplate;

    public QosEnforcementService(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * Asynchronously enforces QoS for audio-only PDU session.
     * This method is non-blocking and executes in a separate thread.
     *
     * @param caller The MSISDN of the calling party
     * @param ueIpAddress The IP address of the UE
     * @param audioPort The RTP port for audio media
     * @param n5BaseUrl The base URL for N5 interface
     * @return CompletableFuture that completes when QoS enforcement is done
     */
    @Async("taskExecutor")
    public CompletableFuture<Void> enforceAudioQosAsync(String caller, String ueIpAddress, Integer audioPort, String n5BaseUrl) {
        return CompletableFuture.runAsync(() -> enforceQosForAudioPduSession(caller, ueIpAddress, audioPort, n5BaseUrl));
    }

    /**
     * Asynchronously enforces QoS for video call PDU session.
     * This method is non-blocking and executes in a separate thread.
     *
     * @param caller The MSISDN of the calling party
     * @param ueIpAddress The IP address of the UE
     * @param audioPort The RTP port for audio media
     * @param videoPort The RTP port for video media
     * @param n5BaseUrl The base URL for N5 interface
     * @return CompletableFuture that completes when QoS enforcement is done
     */
    @Async("taskExecutor")
    public CompletableFuture<Void> enforceVideoQosAsync(String caller, String ueIpAddress, Integer audioPort, Integer videoPort, String n5BaseUrl) {
        return CompletableFuture.runAsync(() -> enforceQosForVideoPduSession(caller, ueIpAddress, audioPort, videoPort, n5BaseUrl));
    }

    /**
     * Asynchronously deletes a PDU session for a given user.
     * This method is non-blocking and executes in a separate thread.
     *
     * @param caller The MSISDN of the calling party whose PDU session should be deleted
     * @param n5BaseUrl The base URL for N5 interface
     * @return CompletableFuture that completes when PDU session deletion is done
     */
    @Async("taskExecutor")
    public CompletableFuture<Void> deletePduSessionAsync(String caller, String n5BaseUrl) {
        return CompletableFuture.runAsync(() -> deletePduSession(caller, n5BaseUrl));
    }

    /**
     * Private method to create audio-only PDU session via N5 interface.
     */
    private void enforceQosForAudioPduSession(String caller, String ueIpAddress, Integer audioPort, String n5BaseUrl) {
        try {
            logger.info("Async - Enforcing QoS for Audio PDU Session - Caller: {}, UE IP: {}, Audio Port: {}", caller, ueIpAddress, audioPort);

            Map<String, String> requestBody = Map.of(
                    "fromUEMSISDN", caller,
                    "fromUEIP", ueIpAddress,
                    "fromUEAUDIOPORT", String.valueOf(audioPort)
            );

            ResponseEntity<String> response = restTemplate.postForEntity(n5BaseUrl + "/createPDUAudio", requestBody, String.class);

            if (response.getStatusCode().is2xxSuccessful()) {
                logger.info("Async - Audio QoS enforcement successful. Response: {}", response.getBody());
            } else {
                logger.error("Async - Audio QoS enforcement failed. Status: {}, Response: {}", response.getStatusCode(), response.getBody());
            }
        } catch (Exception e) {
            logger.error("Async - Failed to enforce QoS for audio PDU session: {}", e.getMessage());
        }
    }

    /**
     * Private method to create video call PDU session via N5 interface.
     */
    private void enforceQosForVideoPduSession(String caller, String ueIpAddress, Integer audioPort, Integer videoPort, String n5BaseUrl) {
        try {
            logger.info("Async - Enforcing QoS for Video PDU Session - Caller: {}, UE IP: {}, Audio Port: {}, Video Port: {}", caller, ueIpAddress, audioPort, videoPort);

            Map<String, String> requestBody = Map.of(
                    "fromUEMSISDN", caller,
                    "fromUEIP", ueIpAddress,
                    "fromUEAUDIOPORT", String.valueOf(audioPort),
                    "fromUEVIDEOPORT", String.valueOf(videoPort)
            );

            ResponseEntity<String> response = restTemplate.postForEntity(n5BaseUrl + "/createPDUVideo", requestBody, String.class);

            if (response.getStatusCode().is2xxSuccessful()) {
                logger.info("Async - Video QoS enforcement successful. Response: {}", response.getBody());
            } else {
                logger.error("Async - Video QoS enforcement failed. Status: {}, Response: {}", response.getStatusCode(), response.getBody());
            }
        } catch (Exception e) {
            logger.error("Async - Failed to enforce QoS for video PDU session: {}", e.getMessage());
        }
    }

    /**
     * Private method to delete PDU session via N5 interface.
     */
    private void deletePduSession(String caller, String n5BaseUrl) {
        try {
            logger.info("Async - Deleting PDU Session - User: {}", caller);

            Map<String, String> requestBody = Map.of("fromUEMSISDN", caller);

            ResponseEntity<String> response = restTemplate.postForEntity(n5BaseUrl + "/deletePDU", requestBody, String.class);

            if (response.getStatusCode().is2xxSuccessful()) {
                logger.info("Async - PDU Session deleted successfully. Response: {}", response.getBody());
            } else {
                logger.error("Async - PDU Session deletion failed. Status: {}, Response: {}", response.getStatusCode(), response.getBody());
            }
        } catch (Exception e) {
            logger.error("Async - Failed to delete PDU session: {}", e.getMessage());
        }
    }
}
