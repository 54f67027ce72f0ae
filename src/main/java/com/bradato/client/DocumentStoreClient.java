package com.bradato.client;

import com.bradato.model.BradatoException;
import com.bradato.model.document.BradatoDocument;
import com.bradato.util.ObjectUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Documents returned by retrieve and filteredRetrieve are clones, so edits take effect only after
 * storing them again. retrieve returns null for an unknown id. filteredRetrieve returns null
 * rather than an empty iterator when nothing matches, so callers must check for null before
 * iterating. Without a narrowing filter such as a time stamp, filteredRetrieve brings back every
 * document in the collection. DEFAULT_FILTER_FIELDS holds the single field "table" and is shared
 * by every implementation. Providers fall back to it when their own filter field list is null or
 * empty. The filter values passed in must include every field needed to identify the stored
 * documents.
 */
public interface DocumentStoreClient {

    
    /**
     * The default fields to filter by during a batch retrieve (think about this as the WHERE clause in a SQL statement).
     */
    public static final List<String> DEFAULT_FILTER_FIELDS = ObjectUtils.newList("table");
    
    /**
     * Stores the {@link BradatoDocument} to the Document Store. The collection name is appended to the beginning of each filter field 
     * and the persist contents is also appended to each filter field in order to identify the document. You will need to add 
     * this meta-field to your {@link BradatoDocument}'s so that queries can be built against this field.
     * 
     * @param collectionName The name of the collection to store (i.e. insert/update)
     * @param doc The document to store
     * @param filterFields The fields to filter on
     * @param persistContents If true the contents of the binary fields (i.e. "text" field) will be stored (otherwise they are not persisted)
     * @throws BradatoException Thrown if any backend errors occur (i.e. connection errors)
     */
    void store(String collectionName, BradatoDocument doc, List<String> filterFields, boolean persistContents) throws BradatoException;
    
    /**
     * Stores the {@link BradatoDocument} to the Document Store and returns the doc that was stored. The collection name is 
     * appended to the beginning of each filter field and the persist contents is also appended to each filter 
     * field in order to identify the document. You will need to add this meta-field to your {@link BradatoDocument}'s 
     * so that queries can be built against this field.
     * 
     * @param collectionName The name of the collection to store (i.e. insert/update)
     * @param doc The document to store
     * @param filterFields The fields to filter on
     * @param persistContents If true the contents of the binary fields (i.e. "text" field) will be stored (otherwise they are not persisted)
     * @return The stored {@link BradatoDocument}
     * @throws BradatoException Thrown if any backend errors occur (i.e. connection errors)
     */
    BradatoDocument storeAndUpdate(String collectionName, BradatoDocument doc, List<String> filterFields, boolean persistContents) throws BradatoException;

    
    /**
     * Retrieves the {@link BradatoDocument} from the Document Store given the document's unique identifier. A full clone of the BradatoDocument is returned,
     * so make sure you retrieve it from the document store, make your changes, and then store the document again instead of
     * storing your modifications in a memory cache expecting it to persist into the document store.
     * 
     * @param collectionName The name of the collection to store (i.e. insert/update)
     * @param id The unique identifier of the document
     * @return The full document retrieved or null if the given ID was not found
     * @throws BradatoException Thrown if any backend errors occur (i.e. connection errors)
     */
    BradatoDocument retrieve(String collectionName, String id) throws BradatoException;
    
    /**
     * Retrieve one or more documents from the document store that match the query fields provided. The collection name is appended to 
     * the beginning of each filter field and the persist contents is also appended to each filter field in order to identify the document.
     * You will need to add this meta-field to your {@link BradatoDocument}'s so that queries can be built against this field.
     * A full clone of each BradatoDocument is returned, so make your changes, store the doc, and keep your original instance of the 
     * document and put it back in the cache. Use the {@link Iterator#remove()} method to remove entries or pass in a filters map
     * that has some mechanism (like time-stamps) for only retrieving a subset of all documents (otherwise you will bring back everything).
     * 
     * @param collectionName The name of the collection to store (i.e. insert/update)
     * @param filters The fields to filter on and their values (i.e. {"fs":"ABC","bankId":"12345"})
     * @return An iterator of all documents that matched the query for those fields or null if no documents were found
     * @throws BradatoException Thrown if any backend errors occur (i.e. connection errors)
     */
    Iterator<BradatoDocument> filteredRetrieve(String collectionName, Map<String, String> filters) throws BradatoException;
    
    /**
     * Delete an {@link BradatoDocument} from the document store given the unique id of the document.
     * 
     * @param collectionName The name of the collection to store (i.e. insert/update)
     * @param id The unique identifier of the document to remove
     * @throws BradatoException Thrown if any backend errors occur (i.e. connection errors)
     */
    void delete(String collectionName, String id) throws BradatoException;
}
