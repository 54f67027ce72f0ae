package com.bradato.messages.admin;

import com.bradato.messages.PlatformMessage;

import java.util.Objects;

/**
 * The reply to a {@link Ping}: the host that sent the ping, the host that answers and the
 * application it runs.
 */
public class PingResponse extends PlatformMessage {

    private final String pingSrcUri;
    private final String pingResponseUri;
    private String applicationName = null;

    /**
     * @param pingSrcUri the URI of the host that sent the ping, may be null
     * @param pingResponseUri the URI of the host that answers, may be null
     */
    public PingResponse(String pingSrcUri, String pingResponseUri) {
        super();
        this.pingSrcUri = pingSrcUri;
        this.pingResponseUri = pingResponseUri;
    }

    public String getPingSrcUri() {
        return pingSrcUri;
    }

    public String getPingResponseUri() {
        return pingResponseUri;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hash(pingSrcUri, pingResponseUri, applicationName);
    }

    @Override
    public boolean equals(Object other) {
        if (!super.equals(other)) {
            return false;
        }
        PingResponse o = (PingResponse) other;
        return Objects.equals(pingSrcUri, o.pingSrcUri)
            && Objects.equals(pingResponseUri, o.pingResponseUri)
            && Objects.equals(applicationName, o.applicationName);
    }
}
