package com.bradato.client.streaming;

import java.util.List;

/**
 * The base "Record" level access of the RecordIterator concept.
 * <p/>
 * It contains a read-only "reference" to the Record (record group, document, row or group document).
 */
public interface RecordAccess {

	/**
	 * Returns the iterator/hierarchy of children (only on parents). [null if no children at this level].
	 * <p/>
	 * This will be set after the record has been fully read.  Consider the following Grouping search:
	 * * * parent
	 * * * * child
	 * * * * child
	 * * parent
	 * * * child
	 * * parent
	 * * parent
	 * * * child
	 * * * child
	 * <p/>
	 * Iterating over this set of results produces...
	 * "parent", 1
	 * "parent", 3
	 * "parent", 0
	 * "parent", 0
	 * The children would then appear nested under their parents.
	 *
	 * @return the array of child "ResponseDocuments", or null if no children.
	 */

	public RecordAccess[] getChildren();

	/**
	 * The first value of this documents field cast/converted to as String
	 *
	 * @return field value as a String (related to the first Object value of that field in the document)
	 */
	public String getFirstValueAsString(String fieldName);

	/**
	 * An ID which represents this Record Group - ie. the document id.
	 *
	 * @return the string ID (unique per Document in the higher Object - ie. Query).
	 */
	public String getId();

	/**
	 * Sets the children documents.
	 *
	 * @param children - the array of Children "Parent/Child" documents - null if none
	 */

	public void setChildDocuments(RecordAccess... children);

	/**
	 * The score of the Record.
	 *
	 * @return score of this document in a search.
	 * may not be > 0 depending on the search, or simply not set, and 0...
	 */
	public int getScore();

	/**
	 * The number of fields in the document / record.... So that a RecordIterator caller could browse through all the fields regardless of who the caller is.
	 *
	 * @return the number of fields set for this particular Result Document.
	 */
	int getNumFields();


	/**
	 * The "Name" of the particular field.
	 *
	 * @param fldNumber the index of the field within the record
	 * @return the field name
	 */
	String getFieldName(int fldNumber);

	/**
	 * The "values" of the particular field.
	 *
	 * @param fldNumber the index of the field within the record
	 * @return the field values
	 */
	Object[] getFieldValues(int fldNumber);

	/**
	 * Sets the list of child documents.
	 *
	 * @param docs	the documents
	 */
	public void setChildDocuments(List<? extends RecordAccess> docs);
}
