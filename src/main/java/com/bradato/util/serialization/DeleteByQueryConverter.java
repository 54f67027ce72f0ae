/*
 * Reuses the BulkUpdate format for DeleteByQuery, changing only the class matched and the instance
 * that the inherited unmarshal fills.
 */
package com.bradato.util.serialization;

import com.bradato.messages.DeleteByQuery;

/**
 * Serializer for {@link DeleteByQuery} messages.
 * 
 */
public class DeleteByQueryConverter extends BulkUpdateConverter
{
    @Override
    public boolean canConvert(final Class clazz)
    {
        return DeleteByQuery.class.equals(clazz);
    }
    
    @Override
    protected DeleteByQuery newBulkUpdate()
    {
        return new DeleteByQuery(null);
    }

}
