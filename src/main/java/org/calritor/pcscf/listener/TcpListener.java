/*
 * Runs an endless accept loop on a server socket bound to the port from serverConfig, starting one
 * new TcpClientHandler thread per accepted connection. Every handler gets the same shared config,
 * UserService, QosEnforcementService and RestTemplate. run() returns only if the socket cannot be
 * opened, so it blocks whichever thread calls it.
 */
package org.calritor.pcscf.listener;

import java.net.ServerSocket;
import java.net.Socket;

import org.calritor.pcscf.config.ServerConfig;
import org.calritor.pcscf.handler.TcpClientHandler;
import org.calritor.pcscf.service.QosEnforcementService;
import org.calritor.pcscf.service.UserService;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class TcpListener implements Runnable {

    private final ServerConfig serverConfig;
    private final UserService userService;
    private final QosEnforcementService qosEnforcementService;
    private final RestTemplate restTemplate;

    public TcpListener(ServerConfig serverConfig, UserService userService, QosEnforcementService qosEnforcementService, RestTemplate restTemplate) {
        this.serverConfig = serverConfig;
        this.userService = userService;
        this.qosEnforcementService = qosEnforcementService;
        this.restTemplate = restTemplate;
    }

    @Override
    public void run() {
        // If binding the port fails, control goes to the outer catch and run() returns without
        // accepting anything.
        try (ServerSocket serverSocket = new ServerSocket(serverConfig.getPcscfPort())) {
            while (true) {
                // This inner catch keeps one failed accept or thread start from ending the loop;
                // the error is printed and the next accept begins.
                try {
                    Socket clientSocket = serverSocket.accept();
                    new Thread(new TcpClientHandler(clientSocket, serverConfig, userService, qosEnforcementService, restTemplate)).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
