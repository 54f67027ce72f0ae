package com.bradato.client.streaming;

import com.bradato.client.ClientError;
import com.bradato.messages.QueryResponse;
import com.bradato.model.BradatoException;
import com.bradato.model.BradatoRuntimeException;
import com.bradato.model.error.SearchClientError;
import com.bradato.util.BradatoLogger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Iterator over the records read from a streamed response.
 */
public class StreamingRecordIterator<D extends RecordAccess> extends StreamingRecordIteratorAbstract implements RecordIterator<D> {

	private static final String AIE_SQL_TABLE = "aie.sql.table";
	private static final int STREAMING_EOS = -1; // EOS means End of Streaming
	static final BradatoLogger log = BradatoLogger.getLogger(StreamingRecordIterator.class);

	protected String groupingFieldName = AIE_SQL_TABLE;// default value used
	
	/**
	 * Stream to read binary record data from.
	 */
	private final DataInputStream dataInputStream;
	
	// The FieldDef objects used to turn field values into objects when grabbing documents
	// from the binary document serializer. Shared by all instances.
	private static final DocumentSerializer.FieldDef[] fldHandlers = DocumentSerializer.getFieldHandlers();

	/** Streaming object deserializer to use */
	private final StreamingObjectSerializer objectSerializer;
	
	/** Stash QueryResponse from end of stream */
	private QueryResponse stashQueryResponse; // we use this when we get to the
												// end of the stream as we bail
												// going back.
	
	/** Stash Exception from end of stream */
	private BradatoException stashQueryException = null; // we use this when we
															// get to the end of
															// the stream as we
															// bail going back.
															// This is null if
															// not set.

	/** Set during the end of stream, the QueryResponse is stored here. This is how we get the destination back to the user. */
	@Override
	public final QueryResponse getQueryResponse() throws BradatoException{
		if (stashQueryException != null) {
			throw stashQueryException;
		}
		return stashQueryResponse;
	}

	/** Reference to the top level record on the whole stream. <p><i>This is mutated in place</i>*/
	private final RecordDefinition topRecord = new RecordDefinition(this); // This is the top level record of the Record stream. <p><i>This is mutated in place</i>

	////////////////////////// ctors ////////////////////////////////////////

	/** CTOR takes InputStream from whence to get records */
	StreamingRecordIterator(InputStream is, StreamingObjectSerializer serializer) {
		dataInputStream = new DataInputStream(is);
		objectSerializer = serializer;
	}

	/**
	 * Walks the frames in the data stream until the start of the next
	 * document, and sets hasMoreResults to false at the end of the stream.
	 * <p>
	 * On an unexpected frame or object it will throw an
	 * Bradato Runtime exception, essentially terminating the stream processing.
	 * 
	 * <p>
	 * If the stream contains an exception as the last frame, it will set
	 * (stashQueryException) so the proper Bradato exception can be thrown back
	 * to the user.
	 * <p>
	 * This does not read the document itself.
	 */
	private final void unwrapDocumentInFrames() {
		int streamHeader;
		try {
			for (;;) {
				streamHeader = dataInputStream.read();

				switch (streamHeader) {
				case StreamedResponseClient.DOCUMENT_START_FRAME: // Do nothing
					return;
				case StreamedResponseClient.FACET_START_FRAME:
					throw new BradatoRuntimeException(
							SearchClientError.STREAM_PROTOCOL_ERROR,
							"Received invalid Facet Start Frame");
				case StreamedResponseClient.QUERY_RESPONSE_FRAME:
					// read it and stash it off then break away
					stashQueryResponse = (QueryResponse) objectSerializer
							.deserialize(dataInputStream);
					hasMoreResults = false;
					return;

				case StreamedResponseClient.EXCEPTION_FRAME:
					// Read it, stash it off then break away
					stashQueryException = (BradatoException) objectSerializer
							.deserialize(dataInputStream);
					hasMoreResults = false;
					return; // it contains the last query res
				case StreamedResponseClient.PING_FRAME:
				case StreamedResponseClient.DOCUMENT_END_FRAME:
					// the stream can just continue
					break;
				case StreamedResponseClient.OBJECT_FRAME: // read it
					int objectHeader = dataInputStream.read();

					if (objectHeader < 0) {
						/* end of stream */
						hasMoreResults = false;
						return;
					}

					switch (objectHeader) {
					case ObjectOutputSerializer.XSTREAM_OBJECT: // xstream object, thats an error
						Object o = ObjectOutputSerializer.readObject(dataInputStream);
						throw new BradatoRuntimeException(
								SearchClientError.STREAM_PROTOCOL_ERROR,
								"Received unexpcted xstream object : %s",
								o.toString());

					case ObjectOutputSerializer.RESPONSE_DOCUMENT: // binary record follows
						return;

					case ObjectOutputSerializer.STRING_OBJECT: // We got a single string, thats an error
						String s = new DataInputStream(dataInputStream).readUTF();
						throw new BradatoRuntimeException(
								SearchClientError.STREAM_PROTOCOL_ERROR,
								"Received unexpcted string object : %s", s);

					default:
						// Throw an exception, & terminate
						throw new IOException("Unknown Object Header: "
								+ objectHeader);
					}
				case STREAMING_EOS:
					// end of stream, finish up what we are supposed to
					// do here and return
					hasMoreResults = false;
					return;

				default:
					throw new BradatoRuntimeException(
							SearchClientError.STREAM_PROTOCOL_ERROR,
							"Received invalid frame header: %d", streamHeader);

				}
			}
		} catch (IOException e) {
			throw new BradatoRuntimeException(SearchClientError.SEARCH_FAILED,
					e, "IO Error while streaming");
		}
	}
	
	/**
	 * Read an entire record, including its children.
	 * @param dataInputStream the stream to read from
	 * @return the record read
	 * @throws IOException
	 */
	private final RecordDefinition readRecord(final DataInputStream dataInputStream) throws IOException {
		final RecordDefinition retRec = new RecordDefinition(this);

		final int flags = retRec.readRecordHeader(dataInputStream);
		retRec.readFieldNamesAndValues(dataInputStream, this);
		fldNames = retRec.getFldNames();
		fldTypes = retRec.getFldTypes();
		
		if (RecordDefinition.isSet(flags, DocumentSerializer.DOC_CHILDREN_FLAG)) { // record has child documents
			retRec.setChildDocuments(readChildren(dataInputStream));
		}
		return retRec;
	}

	/**
	 * Read the child records of a record, preceded by their count.
	 * @param dataInputStream the stream to read from
	 * @return the child records read
	 * @throws IOException
	 */
	private RecordDefinition[] readChildren(final DataInputStream dataInputStream) throws IOException {
		final int count = dataInputStream.readInt();
		if (count < 0) {
			throw new IOException("Invalid child document count: " + count);
		}
		final List<RecordDefinition> children = new ArrayList<RecordDefinition>();
		for (int i = 0; i < count; i++) {
			children.add(readRecord(dataInputStream));
		}
		return children.toArray(new RecordDefinition[children.size()]);
	}
	
	/**
	 * Gets the next record from the stream.
	 * <p>
	 * Calls unwrapDocumentInFrames first, to move the stream to the beginning of the record.
	 * 
	 * @return true if a new record was read
	 * @throws BradatoException
	 * @throws IOException 
	 */
	private final boolean implNextRecordFromDataInputStream() throws BradatoException, IOException {
		/*
		 * this moves the stream to the beginning on the record, or until the
		 * end of the stream is reached.
		 */
		unwrapDocumentInFrames();
		if (hasMoreResults == true) {
			reset(); // reset the internal states, as we fetched a new record
			// to start serving
			// Load all the field Names and Value building their child docs in
			// the
			// process.
			final int flags = topRecord.readRecordHeader(dataInputStream);
			topRecord.readFieldNamesAndValues(dataInputStream, this);
			fldNames = topRecord.getFldNames(); // make sure we share this with
												// the parent
			fldTypes = topRecord.getFldTypes(); // make sure we share this with
												// the parent
			
			initFieldData(); // lets initialize all of the pointers in this
								// object so we can start serving back values
	
			if (RecordDefinition.isSet(flags, DocumentSerializer.DOC_CHILDREN_FLAG)) { // record has child documents
				topRecord.setChildDocuments(readChildren(dataInputStream));
			}
		}
		// this indicates to the user whether there are more NEW records
		// streaming in.
		return hasMoreResults;
	}
	
	/**
	 * Gets next record.
	 * @throws BradatoException 
	 */
	@Override
	public final boolean nextRecord() throws BradatoException {
		try {
			return implNextRecordFromDataInputStream();
		} catch (IOException iox) {
			throw new BradatoException(ClientError.FATAL_CLIENT_ERROR, "Failed to get next record of stream", iox);
		}
	}

	/**
	 * Get the name of the current field of this Record.
	 */
	@Override
	public final String getFieldname() throws BradatoException {
		return topRecord.getFieldName(fieldNameIndex);
	}

	/**
	 * Move the pointers to the next field of the record.
	 */
	private final boolean implNextFieldOfRecordFromStream() throws BradatoException, IOException {
		if (++fieldNameIndex > topRecord.recFieldsIndex) {
			return false;
		}

		fieldValueIndex = -1;
		implFirstValue(); // Handle the last value read in a loop appropriately
		return true;
	}

	/**
	 * Inits the field data so that fieldValueArray and fieldValueIndex point to the values of the first field.
	 * @return always true.
	 * 
	 * @throws IOException
	 * @throws BradatoException
	 */
	protected final boolean initFieldData() throws IOException, BradatoException {
		fieldValueIndex = -1;
		fieldValueArray = topRecord.getFldValues(0);
		return true;
	}

	// //////////// Iteration method overrides to a specific implementation
	// ///////////

	/**
	 * Implement implFirstValue in order to set up the iteration on the values of the current field.
	 * <p>
	 * (fieldValueIndex is the index pointer to the current value)
	 */
	protected final void implFirstValueFromInputStream() throws IOException {
		fieldValueArray = topRecord.getFldValues(fieldNameIndex);
		fieldValueIndex = 0;
	}

	
	@Override
	protected final void implFirstValue() throws BradatoException {
		try {
			implFirstValueFromInputStream();
		} catch (IOException iox) {
			throw new BradatoException(ClientError.FATAL_CLIENT_ERROR, "Failed to get first value of field", iox);
		}
	}

	/** Total count is not available; always -1 */
	@Override
	public long getTotalDocs() {
		return -1;
	}

	/**
	 * This moves and increment the field name pointer if there is one to set up the next field of a document.
	 * 
	 * @throws BradatoException
	 *             this cannot throw if there are no more fields so its safe to call.
	 */
	@Override
	public final boolean nextField() throws BradatoException {
		try {
			return implNextFieldOfRecordFromStream();
		} catch (IOException iox) {
			throw new BradatoException(ClientError.FATAL_CLIENT_ERROR, "Failed to get next field of record", iox);
		}
	}

	@Override
	protected final Object implFetchValue() {
		return fieldValueArray[fieldValueIndex++]; 
	}

	@Override
	public final RecordAccess[] getChildren() {
		return topRecord.getChildren();
	}

	@Override
	public final String getFirstValueAsString(final String name) {
		return topRecord.getFirstValueAsString(name);
	}

	@Override
	public final String getId() {
		return topRecord.getId();
	}
	
	@Override
	public final int getScore() {
		return topRecord.getScore();
	}

	@Override
	public final int getNumFields() {
		return topRecord.getNumFields();
	}

	@Override
	public final String getFieldName(final int fldNumber) {
		return topRecord.getFieldName(fldNumber);
	}

	@Override
	public final Object[] getFieldValues(final int fldNumber) {
		return topRecord.getFieldValues(fldNumber);
	}

	@Override
	public final void setChildDocuments(final List<? extends RecordAccess> docs) {
		topRecord.setChildDocuments(docs);
		
	}

	@Override
	public final void setChildDocuments(final RecordAccess... children) {
		topRecord.setChildDocuments(children);
		
	}
	private static final int DEF_SZ_FLD_BUF = 10; //start with a small buffer of field values so we don't spike memory by having a large buffer.
	private String[] fldNames = new String[DEF_SZ_FLD_BUF]; // start off with a 10 element array
	private byte[] fldTypes = new byte[DEF_SZ_FLD_BUF]; // start off with a 10 element array
	
	protected final String[] getFldNames() {
		return fldNames;
	}
	
	protected final byte[] getFldTypes() {
		return fldTypes;
	}

	protected static final DocumentSerializer.FieldDef[] getFldhandlers() {
		return fldHandlers;
	}

	protected final void setFldNames(final String[] fldNames) {
		this.fldNames = fldNames;
	}

	protected final void setFldTypes(final byte[] fldTypes) {
		this.fldTypes = fldTypes;
	}
	
}
