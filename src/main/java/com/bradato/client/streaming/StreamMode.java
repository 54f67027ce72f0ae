package com.bradato.client.streaming;

/**
 * Which documents a streamed result carries: none, their ids only, or whole documents.
 */
public enum StreamMode {
    NONE,
    ID,
    FULL
}
