/*
 * Holds a user name and password as a platform message, both null until set. Equality compares
 * both fields on top of the parent's comparison, while the hash adds only the user name.
 */
package com.bradato.messages.security;

import com.bradato.messages.PlatformMessage;

import java.util.Objects;

/**
 * Asks the platform to authenticate a user by name and password; the reply is an
 * {@link AuthenticationResponse}.
 */
public class AuthenticationRequest extends PlatformMessage {

    private String username = null;
    private String password = null;

    public AuthenticationRequest() {
        super();
    }

    /**
     * @return the user name
     */
    public String getUername() {
        return username;
    }

    public void setUername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public int hashCode() {
        // The password is left out of the hash. Since equals still checks every field used here,
        // equal requests always get equal hashes.
        return 31 * super.hashCode() + Objects.hashCode(username);
    }

    @Override
    public boolean equals(Object other) {
        if (!super.equals(other)) {
            return false;
        }
        AuthenticationRequest o = (AuthenticationRequest) other;
        return Objects.equals(username, o.username) && Objects.equals(password, o.password);
    }
}
