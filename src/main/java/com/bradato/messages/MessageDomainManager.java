package com.bradato.messages;

import com.bradato.model.MaxMessagesInFlight;
import com.bradato.model.MessageDomain;
import com.bradato.model.error.PlatformError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.StringUtils;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * A global singleton class that holds all of the message domain semaphores.
 * 
 * In addition it is also used by the documentDispatcher stages to:
 * <ul>
 *  <li>Transform the uri being sent to the component to reflect the domain
 *  <li>Convert a uri back to its uri and domain components
 *  <li>Special functions for handling PlatformMessage specific functionality
 *  <li>Obtain the current total number of permits
 * </ul>
 * It doesn't know anything about message nesting because that occurs inside the component.  
 */
public final class MessageDomainManager {
    
    /** The name of the PlatformMessage (string) metadata field used to store the domain */
    private static String DOMAIN_METADATA_KEY = "aie.domain";
    
    private static final BradatoLogger log = BradatoLogger.getLogger(MessageDomainManager.class);
    
    /** Global instance */
    public static final MessageDomainManager instance = new MessageDomainManager();

    /** Maps a domain name to a map of component names to semaphore holders */
    private final Map<String, Map<String, SemaphoreHolder>> domainComponentMap = new HashMap<String, Map<String, SemaphoreHolder>>();

    /** The semaphores held by the current thread */
    private final ThreadLocalHolderMap heldByThread = new ThreadLocalHolderMap();
    
    /** The semaphores that were yielded in the current thread */
    private final ThreadLocalHolderMap yieldedMap = new ThreadLocalHolderMap();

    /**
     * Used in heldByThread and yieldedMap to keep a thread from acquiring the same
     * domain semaphore twice.  The value is the name of the component that acquired it.
     */
    private static class ThreadLocalHolderMap extends ThreadLocal<IdentityHashMap<SemaphoreHolder, String>> {

        @Override
        protected IdentityHashMap<SemaphoreHolder, String> initialValue() {
            // Each thread gets its own map. Keys are compared by reference, so two holders are
            // always distinct entries.
            return new IdentityHashMap<MessageDomainManager.SemaphoreHolder, String>();
        }
    }
    
    /**
     * Holds a semaphore and keep track of how many permits the semaphore was constructed with
     */
    private static class SemaphoreHolder {
        public final int numPermits;
        public final Semaphore semaphore;
        
        public SemaphoreHolder(int numPermits) {
            this.numPermits = numPermits;
            // A fair semaphore hands out permits to waiting threads in arrival order.
            this.semaphore = new Semaphore(numPermits, true);
        }
    }
    
    /**
     *  Private constructor to prevent instantiation
     */
    private MessageDomainManager() {
    }
    
    public void clear() {
        // Only the domain registry is dropped. Holders already recorded in per-thread held or
        // yielded maps stay there.
        domainComponentMap.clear();
    }
    
    /** 
     * Used during processor initialization to create the necessary supporting structure for the given domain.
     * No semaphore is created if the domain has no per component maximum.
     * 
     * @param messageDomain The domain
     * @param componentName The name of the component that is asking for the semaphore
     */
    public void createDomainSemaphore(MessageDomain messageDomain, String componentName) {
        MaxMessagesInFlight maxInFlight = messageDomain.getMaxMessagesInFlight();

        SemaphoreHolder holder = null;
        // A per-component maximum of zero or less means no limit. No holder is registered, so
        // acquire and release do nothing for that pair.
        if (maxInFlight.getPerComponent() > 0) {
            Map<String, SemaphoreHolder> componentMap = domainComponentMap.get(messageDomain.getName());
            
            if (componentMap == null) {
                componentMap = new HashMap<String, MessageDomainManager.SemaphoreHolder>();
                domainComponentMap.put(messageDomain.getName(), componentMap);
            }
            
            holder = componentMap.get(componentName);
            // An existing holder is kept, so a repeated call for the same component does not reset
            // its permit count or current permits.
            if (holder == null) {
                holder = new SemaphoreHolder(maxInFlight.getPerComponent());
                componentMap.put(componentName, holder);
            }
        }
    }
    
    /**
     * Performs domain transformation of the uri based on which domain the document is in.
     * 
     * @param msg The message we may or may not be transforming
     * @param uri The uri as assigned via documentDispatcher
     * @return The (potentially) transformed uri
     */
    public String transformForDomain(PlatformMessage msg, String uri) {
        String domain = getMessageDomain(msg);
        if(domain == null) {
            return uri;
        }
        return addDomainSuffix(domain, uri);
    }

    
    /**
     * Takes a URI and appends the given domain to it.
     * @param domain The domain being added
     * @param uri The uri being transformed
     * @return The uri with the domain appended.  If the domain is null, the uri will be returned unmodified.
     */
    public String addDomainSuffix(String domain, String uri) {
        if(domain != null) {
            if (uri.startsWith("node://")) {
                int idx = uri.indexOf("@");
                if (idx >= 0) {
                    // hasDomain checks the part before idx, so an already-suffixed uri is returned
                    // unchanged and the transform is idempotent.
                    if(!hasDomain(domain, uri, idx)) {
                        return uri.replaceFirst("@", "--" + domain + "@");
                    }
                    return uri;
                } 
            }
            
            int idx = uri.indexOf("?");
            if(idx >= 0) {
                if(!hasDomain(domain, uri, idx)) {
                    return uri.replaceFirst("\\?", "--" + domain + "?");
                }
                return uri;
            } else {
                if(hasDomain(domain, uri, -1)) {
                    return uri;
                }
            }
            
            // No '?' and no suffix yet: e.g. "svc" with "d" gives "svc--d".
            return (uri + "--" + domain);
        }
        
        return uri;
    }
    
    /**
     * Indicates if the given uri is in the given domain
     * @param domain The domain to check the uri for
     * @param uri The uri being checked
     * @param idx The index at which to check, or -1 to check the whole length of the uri
     * @return true if the given uri is in the domain
     */
    private boolean hasDomain(String domain, String uri, int idx) {
        if(idx == -1) {
            return StringUtils.endsWith(uri, "--" + domain);
        } else {
            return StringUtils.endsWith(StringUtils.substring(uri, 0, idx), "--" + domain);
        }
    }

    /**
     * Obtains the domain the given message is in.
     * @param msg The message to get the domain for
     * @return The domain the message is in, or null if for example it is no in any domains
     */
    public String getMessageDomain(PlatformMessage msg) {
        // The property is cast to String, so a non-string value throws ClassCastException. A blank
        // value counts as no domain.
        String res =  (String)msg.getMetadata().getProperty(DOMAIN_METADATA_KEY);
        
        if(StringUtils.isBlank(res)) {
            return null;
        }
        
        return res;
    }

    /**
     * Sets the domain of a given message.
     * @param msg The message to set the domain for
     * @param domain The domain to be set, or null to remove it
     */
    public void setMessageDomain(PlatformMessage msg, String domain) {
        if (domain == null) {
            msg.getMetadata().remove(DOMAIN_METADATA_KEY);
        } else {
            msg.getMetadata().put(DOMAIN_METADATA_KEY, domain);
        }
    }
    
    /** 
     * Returns the number of permits for the given domain for the component
     * @param componentName The component to get the permits for
     * @param domain The domain name to get the permits for 
     * @return The number of permits for the domain for the component
     */
    public int messageDomainMaximum(String componentName, String domain) {
        // Only valid for pairs registered with a positive per-component maximum. Otherwise
        // findSemaphore returns null and this throws NullPointerException.
        return findSemaphore(componentName, domain).numPermits;
    }

    /**
     * Parses a uri into its uri and domain name components.
     * 
     * @param uri The uri to parse
     * @return An array with 2 elements, the first is domain name, the 2nd is the base uri
     */
    public String[] parseUri(String uri) {
        String[] res = new String[2];
        // Example: "svc--d" gives {"d", "svc"}. With several "--" only the second piece is taken
        // as the domain. String.split drops trailing empty strings, so "svc--" parses as having no
        // domain. The domain ends at a query "?" or a node's "@", which stay with the base uri:
        // "svc--d?x" gives {"d", "svc?x"}.
        String[] parsed = uri.split("--");
        
        // No "--" in the uri: there is no domain and the whole string is the base uri
        if (parsed.length == 1) {
            res[1] = parsed[0];
        } else {
            res[0] = parsed[1];
            res[1] = parsed[0];
            int end = StringUtils.indexOfAny(res[0], "?@");
            if (end >= 0) {
                res[1] += res[0].substring(end);
                res[0] = res[0].substring(0, end);
            }
        }
        
        return res;
    }
    
    /**
     * Gets a registered semaphore for a given component and domain.
     * 
     * @param componentName The component we're looking for a semaphore for
     * @param domain The domain we're looking for a semaphore in
     * @return The found {@link SemaphoreHolder} or null
     */
    private SemaphoreHolder findSemaphore(String componentName, String domain) {
        SemaphoreHolder holder = null;

        Map<String,SemaphoreHolder> componentMap = domainComponentMap.get(domain);
        if (componentMap != null) {
            holder = componentMap.get(componentName);
        }
        return holder;
    }
    
    /**
     *  Acquire the top level semaphore for a component, given the domain
     *  
     * @param componentName The component we're looking for a semaphore for
     * @param domain The domain we're looking for a semaphore in
     */
    public void acquire(String componentName, String domain) {
        SemaphoreHolder holder = findSemaphore(componentName, domain);
        if(holder != null) {
            try {
                // A thread already holding this holder takes no second permit, whichever component
                // acquired it. This keeps nested calls on one thread from deadlocking on their own
                // permit.
                String acquiringComponent = heldByThread.get().get(holder);
                if(acquiringComponent == null) {
                    // Blocks until a permit is free. On interrupt no permit is taken and nothing
                    // is recorded as held.
                    holder.semaphore.acquire();
                    heldByThread.get().put(holder, componentName);
                }
            } catch (InterruptedException e) {
                log.error(PlatformError.INTERRUPTED_ERROR, e, "Interrupted while waiting to acquire message domain semaphore for component[%s] and domain[%s]", componentName, domain);
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Release the top level semaphore for a component, given the domain
     * 
     * @param componentName The component the semaphore is being released for
     * @param domain The domain name  the semaphore is being released in
     */
    public void release(String componentName, String domain) {
        SemaphoreHolder holder = findSemaphore(componentName, domain);
        if(holder != null) {
            String componentThatAcquired = heldByThread.get().get(holder); 
            // Only the component that acquired the permit releases it. A nested component's
            // release on the same thread is a no-op, so the permit lasts until the outer component
            // releases.
            if(componentThatAcquired != null && componentThatAcquired.equals(componentName)) {
                holder.semaphore.release();
                heldByThread.get().remove(holder);
            }
        }
    }

    /**
     * Yield all the semaphores held by this thread.  This is called when a component which supports yielding
     * in a stage is about to wait on a condition, so that its domain permits can be used by someone else.
     */
    public void yieldSemaphores() {
        // Each permit is returned and remembered with its acquiring component, so
        // reacquireSemaphores can restore the same ownership.
        for(Map.Entry<SemaphoreHolder, String> entry: heldByThread.get().entrySet()) {
            entry.getKey().semaphore.release();
            yieldedMap.get().put(entry.getKey(), entry.getValue());
        }
        // Clearing the held map makes any release during the yield a no-op rather than a second
        // release.
        heldByThread.get().clear();
    }
    
    /**
     * Reacquire the yielded semaphores. Called when the yielding component is about to wake and the
     * condition that was blocking has occurred. 
     */
    public void reacquireSemaphores() {
        for(Map.Entry<SemaphoreHolder, String> entry: yieldedMap.get().entrySet()) {
            // A holder acquired again while yielded would be counted twice if reacquired here, so
            // this is treated as an error.
            if(heldByThread.get().containsKey(entry.getKey())) {
                String[] details = lookupSemaphoreHolder(entry.getKey());
                throw new IllegalStateException(String.format(
                                "Thread %s has already acquired a yielded domain semaphore.  domain[%s], component[%s]",
                                Thread.currentThread().getName(), details[0], details[1]));
            }
            try {
                // Blocks until the permit is free again. If interrupted, that holder is left
                // unheld, the interrupt is kept and the loop moves on; the yielded map is cleared
                // either way.
                entry.getKey().semaphore.acquire();
                heldByThread.get().put(entry.getKey(), entry.getValue());
            } catch (InterruptedException e) {
                String[] details = lookupSemaphoreHolder(entry.getKey());
                log.error(PlatformError.INTERRUPTED_ERROR, e, "Interrupted while waiting to acquire message domain semaphore for component[%s] and domain[%s]", details[1], details[0]);
                Thread.currentThread().interrupt();
            } 
        }
        yieldedMap.get().clear();
    }
    
    /**
     * Utility method for looking for holders by their values.  Only used for error reporting.
     * 
     * @param holder The holder to lookup.
     * @return A 2 element array with the domain name being element 0 and the component name being element 1
     */
    private String[] lookupSemaphoreHolder(MessageDomainManager.SemaphoreHolder holder) {
        String[] res = new String[2];
        res[0] = "?";
        res[1] = "?";
        for(Map.Entry<String, Map<String, SemaphoreHolder>> entry: domainComponentMap.entrySet()) {
            for(Map.Entry<String, SemaphoreHolder> subEntry: entry.getValue().entrySet()) {
                // Holders are matched by reference. "?" remains in both slots when the holder is
                // no longer registered, e.g. after clear().
                if(subEntry.getValue() == holder) {
                    res[0] = entry.getKey();
                    res[1] = subEntry.getKey();
                    return res;
                }
            }
        }
        return res;
    }
}
