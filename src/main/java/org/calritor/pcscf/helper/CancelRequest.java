package org.calritor.pcscf.helper;

// A CANCEL is answered and sent on as a BYE is, addressed to the callee's IMSI
public class CancelRequest extends ByeRequest {

    public String buildCancelResponse(String message, String imsiValue, String toUserIP, String toUserPort) {
        return buildByeOkResponse(message, imsiValue, toUserIP, toUserPort);
    }

    public String forwardCancelRequest(String message, String imsiValue, String recipient, String pcscfIp,
                                       String toUserIP, String toUserPort) {
        return forwardByeRequest(message, imsiValue, pcscfIp, toUserIP, toUserPort);
    }
}
