/*
 * Holds the P-CSCF's own listen address and the N5 service-based interface address, read from
 * application properties when the bean is created and exposed read-only.
 */
package org.calritor.pcscf.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ServerConfig {

    @Value("${pcscf.ip}")
    private String pcscfIp;

    /**
     * Spring converts ports to int, so a missing or non-numeric property stops the context from
     * starting.
     */
    @Value("${pcscf.port}")
    private int pcscfPort;

    @Value("${n5.sbi.ip}")
    private String n5SbiIp;

    @Value("${n5.sbi.port}")
    private int n5SbiPort;

    public String getPcscfIp() {
        return pcscfIp;
    }

    public int getPcscfPort() {
        return pcscfPort;
    }

    public String getN5SbiIp() {
        return n5SbiIp;
    }

    public int getN5SbiPort() {
        return n5SbiPort;
    }
}
