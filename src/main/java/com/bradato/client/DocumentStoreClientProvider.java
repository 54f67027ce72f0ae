package com.bradato.client;

import java.util.List;

/**
 * Interface for providers of an instance of {@link DocumentStoreClient} and its configuration.
 *
 */
public interface DocumentStoreClientProvider {

    /**
     * Returns the configured document store client.
     * @return the client
     */
    DocumentStoreClient getDocumentStoreClient();

    /**
     * Set the document store client.
     * @param client the client
     */
    void setDocumentStoreClient(DocumentStoreClient client);
    
    /**
     * Returns the name of the base name of the collection or table in which document store data is kept.
     * @return the collection name
     */
    String getDocumentStoreCollectionName();

    /**
     * Returns true of document store requests should include persisting of content pointers.
     * @return true if content pointers should be persisted
     */
    boolean isDocumentStorePersistContentPointers();
    
    /**
     * Supplies the list of fields in the Document Store from which data should be fetched, if any. If the returned
     * list is null, or empty, then the {@link DocumentStoreClient#DEFAULT_FILTER_FIELDS default} filters will be used.
     * It is an error to return a list that is missing values needed to fetch data successfully.
     * 
     * @return the filter fields
     */
    List<String> getDocumentStoreFilterFields();
}
