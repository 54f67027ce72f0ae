package com.bradato.client;

import com.bradato.messages.ExceptionResponse;
import com.bradato.model.BradatoException;
import com.bradato.model.ContentPointer;
import com.bradato.model.RemoteContentPointer;
import com.bradato.model.document.BradatoDocument;
import com.bradato.model.document.Field;
import com.bradato.model.document.FieldValue;
import com.bradato.model.error.ContentStoreError;
import com.bradato.sdk.client.InputStreamBuilder;
import com.bradato.transport.HttpClientTransport;
import com.bradato.util.BradatoLogger;
import com.bradato.util.HTTPUtils;
import com.bradato.util.IOUtils;
import com.bradato.util.ObjectUtils;
import com.bradato.util.XMLSerializer;
import com.bradato.util.stream.NonRestartableInputStreamBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Factory to create and/or properly discover ContentStoreClient objects
 *
 */
public class ContentStoreClientFactory {

    /**
     * Keys are store locations exactly as given: explicit URLs, bare store names, or
     * "admin."-prefixed names.
     */
    private static ConcurrentHashMap<String, ContentStoreClient> cache = new ConcurrentHashMap<String, ContentStoreClient>();

    /**
     * @param storeLocation The identity of the ACS.  For a remote ACS storeLocation is the known HTTP endpoint
     * @return The {@link ContentStoreClient} that connects to the store.
     * @throws BradatoException If there is a problem creating the ContentStoreClient
     */
    public static ContentStoreClient createContentStoreClient(final String storeLocation) throws BradatoException {
        return createContentStoreClient(storeLocation, true);
    }
       
    /**
     * @param storeLocation  The identity of the ACS.  For a remote ACS storeLocation is the known HTTP endpoint
     * @param checkExistenceOnRemoteRetrieve A flag indicating if a remote retrieve should first make sure that the
     *                                       object is in the ACS before returning the content pointer<br>
     *                                       <b>NOTE:</b> this parameter is only used when a new client is
     *                                                    created for an explicit http(s) endpoint.
     * @return The {@link ContentStoreClient} that connects to the store.
     * @throws BradatoException If there is a problem creating the ContentStoreClient
     */
    public static ContentStoreClient createContentStoreClient(final String storeLocation, final boolean checkExistenceOnRemoteRetrieve) throws BradatoException {
       if (null == storeLocation) {
           // The exception lists the locations that are currently cached, to help the caller.
           throw new ContentStoreMissingException(null, cache.keySet());
       }
       ContentStoreClient client = cache.get(storeLocation);
       if (null == client) {
           // Only explicit http(s) URLs are created on demand. Any other location must already
           // have been added through addContentStore.
           if (storeLocation.startsWith("http://") || storeLocation.startsWith("https://")) {
               // it's an explicit URL that we don't know about yet
               ContentStoreClient newClient = new RemoteContentStoreClient(storeLocation, checkExistenceOnRemoteRetrieve);
               // putIfAbsent makes concurrent callers share one instance. The instance built by
               // the losing caller is dropped, and so is its checkExistenceOnRemoteRetrieve flag.
               client = cache.putIfAbsent(storeLocation, newClient);
               if (null == client) {
                   client = newClient;
               }
           } else {
               // strip any scheme prefix and look up the bare name
               String loc = storeLocation;
               final int idx = loc.indexOf("://");
               if (idx >= 0 && loc.length() > 3) {
                   loc = loc.substring(idx+3);
               }
               client = cache.get(loc);
               if (client == null) {
                   // Falls back to the admin-prefixed name, so "docs" also finds a store
                   // registered as "admin.docs". Lookups made here never add to the cache.
                   client = cache.get("admin." + loc);
               }
           }
       }

       if (client == null) {
           throw new ContentStoreMissingException(storeLocation, cache.keySet());
       }
       
       return(client);
     }
    
    /**
     * This exception signals that a client asked for a content store that isn't in the local cache.
     */
    public static class ContentStoreMissingException extends BradatoException {
        private final ArrayList<String> validContentStores;
        private final String desiredStore;
        
        public ContentStoreMissingException(String desired, Collection<String> valid) {
            super(ContentStoreError.INVALID_URI, "");
            // A copy of the known locations at throw time. Later cache changes do not show up in
            // the message.
            this.validContentStores = new ArrayList<String>(valid);
            this.desiredStore = desired;
        }
        
        /**
         * The message is built here, not passed to super, so it always shows the desired store and
         * the known locations. The desired store may be null.
         */
        public String getMessage() {
            return String.format("Store location %s is not valid.  Valid locations: %s", desiredStore, validContentStores);
        }
        
        public ArrayList<String> getValidContentStores() {
            return this.validContentStores;
        }

        public String getDesiredStore() {
            return this.desiredStore;
        }
        
        @Override
        public int hashCode() {
            return super.hashCode();
        }
        
        @Override
        public boolean equals(final Object other) {
            if (other instanceof ContentStoreMissingException
                    && super.equals(other)) {
                ContentStoreMissingException o = (ContentStoreMissingException)other;
                return ObjectUtils.equals(desiredStore, o.desiredStore)
                        && ObjectUtils.equals(validContentStores, o.validContentStores);
            }
            return false;
        }        
    }

    /**
     * Allows local applications to add stores to the cache
     * @param storeLocation
     * @param client
     */
    public static void addContentStore(final String storeLocation, final ContentStoreClient client) {
        cache.put(storeLocation, client);
    }

    /**
     * Allows local applications to retrieve stores from the cache
     * @param storeLocation
     * @return ContentStoreClient
     */
    public static ContentStoreClient getContentStore(final String storeLocation) {
        return cache.get(storeLocation);
    }
    
    /**
     * Clears the content store cache to facilitate testing. DO NOT USE in production code unless you know what you are doing.
     */
    public static void clearContentStoreClientCache(){
        cache.clear();
    }
    
    /**
     * Get the CGI portion of a URL that would retrieve the given id.
     * @param id
     * @return The relative URL to retrieve id
     */
    public static final String getCgiToRetrieveId(final String id) {
        try {
            // URLEncoder turns spaces into '+' and escapes '/'. For example, id "a b/c" gives
            // "?cmd=retrieve&id=a+b%2Fc". The catch is not reached in practice because UTF-8 is
            // always supported.
            return "?cmd=retrieve&id=" + URLEncoder.encode(id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        	return null;
        }
    }

    /**
     * Get the CGI portion of a URL that would store an object with the given id.
     * @param id
     * @return The relative URL to store id
     */
    public static final String getCgiToStoreId(final String id) {
        try {
            return "?cmd=store&id=" + URLEncoder.encode(id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
           return null;
        }
    }
    
    /**
     * Store an object in an ACS that is accessible via the given URL.
     * @param url The URL to the ACS
     * @param cp The {@link ContentPointer} to store
     * @throws BradatoException If there is an error storing the object
     */
    public final static void store(final String url, final ContentPointer cp) throws BradatoException {
        // The url must end before any query string, since "?cmd=store..." is appended to it.
        final String u = url + getCgiToStoreId(cp.getId());
        try {
            // The pointer's stream is wrapped as non-restartable, so it can be read only once.
            HTTPUtils.post(new NonRestartableInputStreamBuilder(cp.getStream()), u);
        } catch (IOException ioe) {
            throw new BradatoException(ContentStoreError.REMOTE_ERROR, ioe, "Error putting object in store");
        }
    }
    
    /**
     * Retrieve an object from an ACS accessible via the given URL.
     * @param url The URL to the ACS
     * @param id The id of the object to retrieve
     * @return The bytes of the object
     * @throws IOException If there is an error retrieving the object
     */
    public final static byte[] retrieve(final String url, final String id) throws IOException {
        return HTTPUtils.getAsBytes(url + getCgiToRetrieveId(id));
    }

    private static class RemoteContentStoreClient implements ContentStoreClient {
        private final String acsUri;
        private final String storeName;
        private final boolean checkExistenceOnRemoteRetrieve;
        
        /**
         * A store pointing at a remote ACS.
         * @param uri The URL to the store's CGI.
         * @throws BradatoException If there is an error getting the real name of the store
         */
        public RemoteContentStoreClient(final String uri, final boolean checkExistenceOnRemoteRetrieve) throws BradatoException {
            this.acsUri = uri;
            this.checkExistenceOnRemoteRetrieve = checkExistenceOnRemoteRetrieve;
            try {
                // The store name is fetched once here and stamped on every RemoteContentPointer
                // this client returns.
                this.storeName = HttpClientTransport.instance().getAsText(uri + "?cmd=getStoreName");
            } catch (IOException ioe) {
                throw new BradatoException(ContentStoreError.REMOTE_ERROR, ioe,
                        "Error getting store name from %s", uri);
            }
        }

        @Override
        public ContentPointer store(String id, InputStream input) throws BradatoException {
            return store(id, new NonRestartableInputStreamBuilder(input));
        }


        @Override
        public ContentPointer store(String id, InputStreamBuilder input) throws BradatoException {
            try {
                // Post the content with the ID in the query string
                String url = acsUri + getCgiToStoreId(id);
                // The response body must be exactly "ok". Anything else is turned into an
                // exception below.
                String response = HttpClientTransport.instance().post(input, url);

                processContentStoreXmlErrorResponse(id, response);

                // Return a Content Pointer for the object just stored
                return retrieve(id);
            } catch (IOException ioe) {
                throw new BradatoException(ContentStoreError.REMOTE_ERROR, ioe,
                        "Error storing object: %s", id);
            } finally {
            	// The input is closed on every path. A failure to close throws from finally, which
            	// replaces both the return value and any exception from the try block.
            	Exception ex = IOUtils.close(input);
            	if (ex != null) {
            		throw new BradatoException(ContentStoreError.IO_ERROR, ex, 
            				"Error cleanup up after store method: %s", id);
            	}
            }
        }


        // For remote content stores, this is pretty low overhead since it doesn't stream:
        // optionally check that the id exists, and then return a remote pointer
        @Override
        public ContentPointer retrieve(String id) throws BradatoException {
            
            // for remote store
            if (checkExistenceOnRemoteRetrieve) {
                // Returns null, not an exception, when the id is absent, and only when the
                // existence check is on.
                if (!contains(id)){
                    return null;
                }
            }
            // everything is kosher, return a deferred remote call
            String uri = acsUri + getCgiToRetrieveId(id);
            // No content is fetched here. The pointer holds the retrieve URL for later reads.
            return new RemoteContentPointer(id, uri, storeName);
        }


        @Override
        public void delete(String id) throws BradatoException {
            try {
                // The response body is ignored, so only a transport failure is reported.
                HttpClientTransport.instance().getAsText(acsUri + "?cmd=delete&id=" + URLEncoder.encode(id, "UTF-8"));
            } catch (IOException ioe) {
                throw new BradatoException(ContentStoreError.REMOTE_ERROR, ioe, 
                        "Error deleting id %s", id);
            }
        }

        @Override
        public void deleteAll() throws BradatoException {
            try {
                HttpClientTransport.instance().getAsText(acsUri + "?cmd=deleteAll");
            } catch (IOException ioe) {
                throw new BradatoException(ContentStoreError.REMOTE_ERROR, ioe, 
                        "Error deleting all content in store");
            }
        }

        @Override
        public long getTotalRecords() throws BradatoException {
            try {
                String body = HttpClientTransport.instance().getAsText(acsUri + "?cmd=getTotalRecords");
                // A body that is not a number throws NumberFormatException, which is not wrapped
                // in BradatoException.
                return Long.valueOf(body);
            } catch (IOException ioe) {
                throw new BradatoException(ContentStoreError.REMOTE_ERROR, ioe, 
                        "Error get total records in store");
            }
        }

        @Override
        public boolean contains(final String id) throws BradatoException {
            try {
                String body = HttpClientTransport.instance().getAsText(acsUri + "?cmd=contains&id=" + URLEncoder.encode(id, "UTF-8"));
                // Boolean.valueOf is true only for "true" in any case. Any other body counts as
                // absent.
                return Boolean.valueOf(body);
            } catch (IOException ioe) {
                throw new BradatoException(ContentStoreError.REMOTE_ERROR, ioe, 
                        "Error determining if object is in store: %s", id);
            }
        }
    }


    /**
     * Deletes all content pointers for the given bradato document.
     *
     * @param doc The bradato document, which will be modified.
     * @param log The logger to use.
     * @throws BradatoException
     */
    public static void deleteAllContentPointers(final BradatoDocument doc, final BradatoLogger log) throws BradatoException{

        // The document is changed in place through iterator removal. If a store delete fails, the
        // pointers already handled stay removed.
        Iterator<?> fieldIter = doc.iterator();
        while(fieldIter.hasNext()){
            Field<?> field = (Field<?>) fieldIter.next();
            Iterator<?> fvIter = field.iterator();
            while(fvIter.hasNext()){
                FieldValue<?> fv = (FieldValue<?>) fvIter.next();
                if(fv.getValue() instanceof ContentPointer){
                    ContentPointer cp = (ContentPointer) fv.getValue();
                    if(cp.getStoreName() != null){
                        // Each pointer's store must be resolvable through the cache or an explicit
                        // URL, or this throws ContentStoreMissingException.
                        ContentStoreClient client = ContentStoreClientFactory.createContentStoreClient(cp.getStoreName());
                        log.trace("Deleting content pointer: %s from doc: %s", cp.getId(), doc.getId());
                        client.delete(cp.getId());
                    }
                    // Pointers with no store name are dropped from the document without any store
                    // call.
                    fvIter.remove();
                }
            }
            // Any field left empty is removed, including one that was already empty before this
            // call.
            if(field.isEmpty()){
                fieldIter.remove();
            }
        }
    }


	public static void processContentStoreXmlErrorResponse(final String id,	final String response) throws BradatoException {
		// The match is exact and case-sensitive.
		if (!response.equals(ContentStoreClient.OK_STORE_RESPONSE)) {
            // An xml response means that there was an error, otherwise the response is "ok".
            if (response.startsWith("<")) {
	            try {
	            	Object o = XMLSerializer.getInstance().deserialize(response);
	            	// The remote exception carried by the response is rethrown. It is not caught
	            	// by the ClassNotFoundException handler below.
	            	if (o instanceof ExceptionResponse) {
	            		throw ((ExceptionResponse)o).getCause();
	            	}
	                throw new BradatoException(ContentStoreError.REMOTE_ERROR, 
	                		"Unknown xml response trying to store object: %s => %s", id, response);
                } catch (ClassNotFoundException e) {
                    throw new BradatoException(ContentStoreError.REMOTE_ERROR, e,
                                                "Error storing object: %s", id);
                }
            } else {
            	throw new BradatoException(ContentStoreError.REMOTE_ERROR, 
                		"Unknown response trying to store object: %s => %s", id, response);
            }
        }
	}

}
