/*
 * Carries one optional string as a platform message, so equality and hashing combine the inherited
 * message state with that string.
 */
package com.bradato.messages;

import java.util.Objects;

/**
 * A message that carries a string.
 */
public class StringMessage extends PlatformMessage {

    private String string = null;

    public StringMessage() {
        super();
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    @Override
    public int hashCode() {
        // A null string adds 0, since Objects.hashCode maps null to 0.
        return 31 * super.hashCode() + Objects.hashCode(string);
    }

    @Override
    public boolean equals(Object other) {
        // The cast runs only after super.equals returns true, because && short-circuits.
        return super.equals(other) && Objects.equals(string, ((StringMessage) other).string);
    }
}
