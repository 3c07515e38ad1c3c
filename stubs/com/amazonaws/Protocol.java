// Stand-in for the AWS SDK's Protocol (Amazon's cloud, not reachable here): the transport a client is configured with.
package com.amazonaws;

public enum Protocol {
    HTTP,
    HTTPS
}
