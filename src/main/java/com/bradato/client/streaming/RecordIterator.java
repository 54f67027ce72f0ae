package com.bradato.client.streaming;

import com.bradato.messages.QueryResponse;
import com.bradato.model.BradatoException;

/**
 *  A simplified version/Specialization of QueryResponse and Record objects
 * <p/>
 * Provides all Summary and Pagination data of the original Query (into this interface)
 *
 * <p/>
 */
public interface RecordIterator<D extends RecordAccess> extends RecordAccess {

	/**
	 * Reads and populates the "getCurrentRecord" method which retrieves the current set of Fields, their values and summary information for that record.
	 *
	 * @return false if it could not read the record, true otherwise.
	 * @throws BradatoException if it could not read the next record.
	 */
	public boolean nextRecord() throws BradatoException;

	/**
	 * Resets the iterator.
	 */
	public void reset();

	/**
	 * Moves to the next field of the current record.
	 * <p/>
	 * NB: needs to be called within a NextRecord context and needs to be read in order.
	 * <p/>
	 *
	 * @return true if there is a next field
	 */
	public boolean nextField() throws BradatoException;

	/**
	 * gets the name of the current field (may be an aggregated field)
	 *
	 * @return The field name.
	 * @throws BradatoException
	 */
	public String getFieldname() throws BradatoException;

	/**
	 * Count of Object Values associated with that particular field.
	 * <p/>
	 * Fields may have multiple values (even of the same type).
	 *
	 * @return the number of values associated with that particular field
	 */
	public int getNumValues();

	/**
	 * Returns the next object of the Field.
	 *
	 * @return An attribute of the field as an Object, null if there are no more values.
	 * @throws BradatoException
	 */
	public Object nextValue() throws BradatoException;

	/**
	 * Number of Documents which the query has found, including the ones which have not been returned/fetched for this request.
	 *
	 * @return - the total number of found objects
	 */
	public long getTotalDocs();

	/**
	 * Obtains the query response for this set of records. Intended to be Used with:
	 * <ul>
	 * <li>Facets</li>
	 * <li>Warnings</li>
	 * <li>TotalDocs</li>
	 * <li>Paging related information</li>
     * </ul>
	 *
	 * @return A single object summarizing all of the facets/special processing steps/metadata for the query
	 * @throws com.bradato.model.BradatoException if this information cannot be returned.
	 */
	public QueryResponse getQueryResponse() throws BradatoException;


}
