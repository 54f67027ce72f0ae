package com.bradato.client;

/**
 * Interface implemented by sub components which provide
 * the ability to set connection credentials.  
 */
public interface HasSecurityCredentials {

    /**
     * Overwrite any security credentials previously set.
     * @param username User name to connect with.
     * @param password Password to connect with.
     */
    public void setConnectionCredentials(String username, String password);
    
}
