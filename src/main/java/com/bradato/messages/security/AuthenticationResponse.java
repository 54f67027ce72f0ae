/*
 * Carries the principal of an authenticated user as a platform message. The principal is null
 * until set, and equality and hashing add it, null allowed, to the parent's comparison.
 */
package com.bradato.messages.security;

import com.bradato.messages.PlatformMessage;
import com.bradato.model.security.BradatoPrincipal;

import java.util.Objects;

/**
 * The reply to an {@link AuthenticationRequest}: the principal of the authenticated user.
 */
public class AuthenticationResponse extends PlatformMessage {

    /**
     * Null on a new response; Objects.equals and Objects.hashCode below treat null as an ordinary
     * value.
     */
    private BradatoPrincipal principal = null;

    public AuthenticationResponse() {
        super();
    }

    public BradatoPrincipal getPrincipal() {
        return principal;
    }

    public void setPrincipal(BradatoPrincipal principal) {
        this.principal = principal;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(principal);
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(principal, ((AuthenticationResponse) other).principal);
    }
}
