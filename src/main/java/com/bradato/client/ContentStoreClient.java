package com.bradato.client;

import com.bradato.model.BradatoException;
import com.bradato.model.ContentPointer;
import com.bradato.sdk.client.InputStreamBuilder;

import java.io.InputStream;

/**
 * Interface that specifies a client to the ACS.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("Nm")
public interface ContentStoreClient extends com.bradato.sdk.client.ContentStoreClient {

    /**
     * Command name for requesting the external URI of a store.
     */
    String GET_EXTERNAL_URI = "getExternalUri";

    /**
     * keyword response when doing a put
     */
    String OK_STORE_RESPONSE = "ok";
    
    /**
     * Store the indicated object.
     * @param id The id of the object to store
     * @param input The source of the value to be stored.
     * @return The content pointer if the value was stored
     * @throws BradatoException If there is a problem storing the value
     */
    @Deprecated
    ContentPointer store(String id, InputStream input) throws BradatoException;

    /**
     * Store the indicated object.  The input stream will be closed during the operation.
     * @param id The id of the object to store
     * @param input The source of the value to be stored
     * @return The content pointer if the value was stored
     * @throws BradatoException If there is a problem storing the value
     */
    ContentPointer store(String id, InputStreamBuilder input) throws BradatoException;

    /**
     * Retrieve a content pointer for the indicated object.
     * @param id The id of the object
     * @return The content pointer for the object
     * @throws BradatoException If there is a problem retrieving the pointer
     */
    ContentPointer retrieve(String id) throws BradatoException;

    /**
     * Delete the value with the given id if it exists and do nothing otherwise.
     * @param id The id of the value to delete
     * @throws BradatoException
     */
    void delete(String id) throws BradatoException;
    
    /**
     * Delete all values from the store.
     * @throws BradatoException
     */
    void deleteAll() throws BradatoException;
    
    /**
     * Get the total number of records in the content store.
     * @return the number of records in the store
     * @throws BradatoException
     */
    long getTotalRecords() throws BradatoException ;
    
    /**
     * Tells whether or not the content store contains a content pointer with the given id.
     * @param id
     * @return {@code true} if the content store contains the value, otherwise {@code false}
     * @throws BradatoException
     */
    boolean contains(String id) throws BradatoException;
}
