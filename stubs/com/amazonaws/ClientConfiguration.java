// Stand-in for the AWS SDK's ClientConfiguration (Amazon's cloud, not reachable here): the configured protocol.
package com.amazonaws;

public class ClientConfiguration {

    private Protocol protocol = Protocol.HTTPS;

    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }
}
