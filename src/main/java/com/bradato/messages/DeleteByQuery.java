package com.bradato.messages;

import com.bradato.model.document.DocumentMode;

/**
 * A bulk update that deletes the documents it selects.
 */
public class DeleteByQuery extends BulkUpdate {

    /**
     * @param clientId the id of the sending client, may be null
     */
    public DeleteByQuery(String clientId) {
        super(clientId);
        setDocumentMode(DocumentMode.DELETE);
    }
}
