package com.bradato.client.streaming;

import com.bradato.model.BradatoException;

/**
 * Base class for record iterators, isolated from the dependencies of specific implementations.
 * It provides some of the plumbing that is needed by other
 * classes which have the expectation of being iterators by implementing the {@link RecordIterator}
 * interface.
 *
 */
public abstract class StreamingRecordIteratorAbstract {

	/**
	 *  Are there more documents or objects in the stream
	 */
	protected boolean hasMoreResults = true;
	
	/**
	 *  List of field names, where the index
	 *  is identical to the field array below, allowing concurrent iteration of field name/value
	 */
	protected String[] fieldNameArray = new String[0];
	
	/**
	 *  Index into the field name pointer, this points directly to the field value pointer
	 */
	protected int fieldNameIndex = -1;
	
	/**
	 *  List of values of the current field.
	 */
	protected Object[] fieldValueArray = new Object[0];
	
	/**
	 * <b>current pointer into the fieldValueArray array.  The default is -1 so it can be set to 0 in init or next value.</b>.
	 */
	protected int fieldValueIndex = -1;
	
	/**
	 * Init the next value or the first value after setting the field name and value iterator pointers
	 */
	protected abstract void implFirstValue() throws BradatoException; 

	/**
	 * Return the next value of the current field.
	 * @return Object the next value read.
	 */
	protected abstract Object implFetchValue();
	
	public int getNumValues() {
		if (fieldValueArray == null) {
			return 0;
		}
		int i;
		for (i = 0; i < fieldValueArray.length; i++) {
			if( fieldValueArray[i] == null ) {
				break;
			}
		}
		return Math.min(i, fieldValueArray.length);
	}


	/**
	 * Reset the iterator back to the top of the list placing the field name and value index pointers at -1 
	 */
	public final void reset() {
		fieldNameIndex = -1;
		fieldValueIndex = -1;
	}

	/**
	 * This is the simplified version of next field w/o fancy grouping stuff
	 * @return true if there is a next field
	 */
	protected final boolean implSimpleNextFieldOfRecord() throws BradatoException {
		final boolean ret;
		if (fieldNameIndex < fieldNameArray.length - 1) {
			if (fieldNameArray[++fieldNameIndex] != null) { // if there is one, set up next index

				ret = true;
				fieldValueIndex = -1;
				implFirstValue(); // Handle the last value read in a loop appropriately
			}
			else {
				ret = false;
			}
		}
		else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Getter of the name of the field whose value is about to be retrieved.
	 */
	public String getFieldname() throws BradatoException {
		return fieldNameIndex < fieldNameArray.length ? fieldNameArray[fieldNameIndex] : null;
	}
	
	/**
	 * Get the next value for this field
	 */
	protected final Object implNextValue() {
		final Object retObject;
		if (fieldValueIndex <= fieldValueArray.length-1) {
			retObject = implFetchValue();
		}
		else {
			retObject = null;
		}
		return retObject;
	}

	public final Object nextValue() throws BradatoException {
		return implNextValue();
	}
}
