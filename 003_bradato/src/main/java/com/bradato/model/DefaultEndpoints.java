package com.bradato.model;

/**
 * The platform's default endpoints. A node's ports are offsets from its baseport (17000 unless
 * configured).
 */
public class DefaultEndpoints {

    /**
     * The ports of a node, as offsets from its baseport.
     */
    public enum Ports {
        /** The control port: 17001 with the default baseport. */
        CONTROL(1);

        private final int offset;

        Ports(int offset) {
            this.offset = offset;
        }

        public int getOffset() {
            return offset;
        }
    }
}
