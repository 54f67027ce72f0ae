/*
 * Two feed overloads accept documents either as varargs or as any Iterable.
 */
package com.bradato.sdk.client;

import com.bradato.model.BradatoException;
import com.bradato.model.document.BradatoDocument;

/**
 * Sends documents on.
 */
public interface DocumentOutputClient {

    void feed(BradatoDocument... docs) throws BradatoException;

    void feed(Iterable<BradatoDocument> docs) throws BradatoException;
}
