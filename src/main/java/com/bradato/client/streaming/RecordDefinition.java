package com.bradato.client.streaming;

import com.bradato.util.BradatoLogger;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * "Serializable" Class encapsulating a concept of a Record in an Bradato canonical WireProtocol. Normally simply represents a Document, but it's engineered to hold the super set of Document related structures.

 */
public class RecordDefinition implements RecordAccess {

    private static final String RECORD_ZERO_LEN_STR = "";

    static final BradatoLogger log = BradatoLogger.getLogger(RecordDefinition.class);

    protected String groupingFieldName;

    protected int groupingFieldId = -1;

    private static final int DEF_SZ_FLD_BUF = 10;
    private static final int DEF_SZ_FLD_VAL_BUF = 1;

    private DocumentSerializer.FieldDef fldHandlers[];
    private byte fldTypes[]; // retrieved from the scan of all FIELD_DEF objects

    private String fldNames[];
    private Object fldValues[][] = new Object[DEF_SZ_FLD_BUF][DEF_SZ_FLD_VAL_BUF];
    private int recFieldsIdMap[] = new int[DEF_SZ_FLD_BUF];
    public int recFieldsIndex = -1;

    private RecordAccess[] children = null;

    // The document ID of the record, either read from the header or from the ".id" field
    private char[] recIDBuf = new char[1];
    private String recIDStr = RECORD_ZERO_LEN_STR;

    private int score;

    public RecordDefinition() {
    }

    public RecordDefinition(StreamingRecordIterator<? extends RecordAccess> recIterator) {
        groupingFieldName = recIterator.groupingFieldName;

        fldHandlers = StreamingRecordIterator.getFldhandlers();
        fldNames	= recIterator.getFldNames();
        fldTypes	= recIterator.getFldTypes();
    }

    /**
     * (re)sets the record for a new Set (record)
     * <b>IMPT:</b> Only needed if you re-use the record.
     */
    public void reopen() {
        // -1 means no fields read yet
        recFieldsIndex = -1;
        groupingFieldId = -1;
        recIDBuf[0] = '\0';
        children = null;
        score = 0;
        recIDStr=RECORD_ZERO_LEN_STR;
    }

    private static final byte[] reAllocArray(byte[] src, int newSz) {
        byte[] retBuf = new byte[newSz];
        System.arraycopy(src, 0, retBuf, 0, src.length);
        return retBuf;
    }

    private static final int[] reAllocArray(int[] src, int newSz) {
        int[] retBuf = new int[newSz];
        System.arraycopy(src, 0, retBuf, 0, src.length);
        return retBuf;
    }

    protected final static boolean isSet(int flags, int value){
        return (flags & value) == value;
    }

    /**
     * obtains the "String" length of a Char array
     *
     * @param fieldValueArray - Char array
     * @return string length.
     */
    private static final int strLen(char[] fieldValueArray) {
        if (fieldValueArray == null) return 0;
        int i=0;
        while (i < fieldValueArray.length && fieldValueArray[i] != '\0')
            i++;
        return Math.min(i, fieldValueArray.length);
    }

    protected final int readRecordHeader(DataInputStream dataInputStream) throws IOException {
        reopen();

        int flags = dataInputStream.readInt();
        // record id
        if (isSet(flags, DocumentSerializer.DOC_ID_FLAG)) {
            recIDBuf = readString(dataInputStream, recIDBuf);
        }

        // the following header values are read and skipped
        if (isSet(flags, DocumentSerializer.DOC_TOTAL_CHILDREN_FLAG)) {
            dataInputStream.readLong();
        }
        if (isSet(flags, DocumentSerializer.DOC_CORRELATION_ID_FLAG)) {
            eatString(dataInputStream);
        }
        if (isSet(flags, DocumentSerializer.DOC_LOCALE_FLAG)) {
            DocumentSerializer.readLocale(dataInputStream);
        }

        return flags;
    }

    /**
     * Reads "Actual" Fields and values
     *
     * @param dataInputStream the stream to read from
     * @param recIterator the iterator holding the field names and types known so far
     * @throws IOException
     */
    protected final void readFieldNamesAndValues(DataInputStream dataInputStream, StreamingRecordIterator<? extends RecordAccess> recIterator) throws IOException {
        // misc. local vars
        int nextId;
        boolean moreFieldsOrValues = true;

        // Set by the block read if we have a new field definition
        String fldName;
        int fieldId;
        byte fldType;
        byte fldFlags;

        // obtains the FIRST "FieldId"
        fieldId = DocumentSerializer.readVInt(dataInputStream);

        fldNames	= recIterator.getFldNames();
        fldTypes	= recIterator.getFldTypes();

        do {
            switch (fieldId) {
                case DocumentSerializer.FIELD_EOF:
                    // end of fields
                    moreFieldsOrValues = false;
                    break;

                case DocumentSerializer.FIELD_DEF:
                    // Process a Field Definition
                    fieldId = DocumentSerializer.readVInt(dataInputStream);

                    fldType = dataInputStream.readByte();
                    fldName = DocumentSerializer.readString(dataInputStream);
                    fldFlags = dataInputStream.readByte();
                    // field has a locale
                    if ((fldFlags & DocumentSerializer.FIELD_DEF_LOCALE) != 0) {
                        DocumentSerializer.readLocale(dataInputStream);
                    }
                    // field has an additional string, which is skipped
                    if ((fldFlags & DocumentSerializer.FIELD_DEF_DISPLAY_NAME) != 0) {
                        DocumentSerializer.readString(dataInputStream);
                    }

                    if (fieldId > fldNames.length) {
                        // ids are handed out one after another, so a new id is at most one past the known ones
                        throw new IOException("Invalid Field Id: " + fieldId);
                    }
                    if (fieldId > fldNames.length - 1) {
                        // allocate some spare room too
                        fldNames	= Arrays.copyOf(fldNames,  (fieldId + DEF_SZ_FLD_BUF));
                        fldTypes	= reAllocArray(fldTypes,	 (fieldId + DEF_SZ_FLD_BUF));
                    }
                    fldNames[fieldId] = fldName;
                    fldTypes[fieldId] = fldType;

                    fieldId = DocumentSerializer.readVInt(dataInputStream);  // Id could be an END or next field

                    break;

                default:


                    // Process a REAL VALUE
                    int numVals = 0;
                    nextId = fieldId;

                    // allocate enuf space...
                    ensureStorageForNextFieldValue();

                    recFieldsIdMap[recFieldsIndex] = nextId;
                    do {

                        // Process a value
                        Object v = fldHandlers[fldTypes[fieldId]].read(dataInputStream);

                        // A field may have several values, each written after the same field id
                        if (++numVals > fldValues[recFieldsIndex].length) {
                                fldValues[recFieldsIndex] = Arrays.copyOf(fldValues[recFieldsIndex], numVals + 1); // Allocate a bit more ( in case we need more ), as we don't know the exact number which we are about to write...
                        }
                        fldValues[recFieldsIndex][numVals - 1] = v;

                        String curFldName = fldNames[fieldId];
                        if(curFldName.equals(groupingFieldName)){
                            groupingFieldId= recFieldsIndex;
                        }

                        if(".score".equals(curFldName) && v instanceof Integer){
                            score = (Integer) v;
                        }

                        if(".id".equals(curFldName) && v instanceof String){
                            recIDStr = (String) v;
                        }

                        //see if there are more values, exit if the field id has changed..

                        nextId = DocumentSerializer.readVInt(dataInputStream);

                        // the value's locale: its string is read and skipped
                        if ( nextId == DocumentSerializer.FIELD_LOCALE ) {
                            DocumentSerializer.readString(dataInputStream);
                            nextId = DocumentSerializer.readVInt(dataInputStream);
                        }

                    } while (nextId == fieldId);
                    if (numVals < fldValues[recFieldsIndex].length) {
                        fldValues[recFieldsIndex][numVals] = null;
                    }
                    fieldId = nextId;
                    break;
            }
        } while (moreFieldsOrValues);

        recIterator.setFldNames(fldNames);
        recIterator.setFldTypes(fldTypes);
    }

    protected void ensureStorageForNextFieldValue(){
        // Increment our "field counter" and allocate enough space for it
        if (++recFieldsIndex > recFieldsIdMap.length - 1) {

            recFieldsIdMap = reAllocArray(recFieldsIdMap, recFieldsIndex + DEF_SZ_FLD_BUF);

            // add capacity in blocks
            fldValues = Arrays.copyOf(fldValues, (recFieldsIndex + DEF_SZ_FLD_BUF));
            for (int i = recFieldsIndex; i < (recFieldsIndex + DEF_SZ_FLD_BUF); i++) {
                // allocate room for at least ONE slot (assuming most cases we'll have only ONE value)
                fldValues[i] = new Object[DEF_SZ_FLD_VAL_BUF];
            }
        }
    }

    public final Object[] getFldValues(int fldNumber) {
        return fldValues[fldNumber];
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("EI_EXPOSE_REP")
    public final RecordAccess[] getChildren() {
        return children;
    }

    @Override
    public String getFirstValueAsString(String fieldName) {
        if(fieldName.equals(groupingFieldName)){
           return (groupingFieldId >= 0 && fldValues[groupingFieldId]!= null &&fldValues[groupingFieldId][0]!=null) ? fldValues[groupingFieldId][0].toString():null;
        }else {

            // has to be a costly lookup
            for (int i = 0; i <= recFieldsIndex; i++) {
                if(fldNames[recFieldsIdMap[i]] != null && fieldName.equals(fldNames[recFieldsIdMap[i]])
                        && fldValues[i]!=null && fldValues[i][0] != null){
                    return fldValues[i][0].toString();
                }
            }
        }
        return null;
    }

    @Override
    public final String getId() {
        return (recIDBuf != null && recIDBuf[0]!='\0')? (new String(recIDBuf, 0, strLen(recIDBuf))) : recIDStr;
    }

    @Override
    public final int getScore() {
        return score;
    }

    @Override
    public final int getNumFields() {
        return recFieldsIndex + 1;
    }

    @Override
    public final String getFieldName(int fldNumber) {
        return fldNames[recFieldsIdMap[fldNumber]];
    }

    @Override
    public final Object[] getFieldValues(int fldNumber) {
        return fldValues[fldNumber];
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("EI_EXPOSE_REP2")
    public final void setChildDocuments(RecordAccess... inChildren) {
        children = inChildren;
    }

    @Override
    public final void setChildDocuments(List<? extends RecordAccess> docs) {
        children = docs == null ? null : docs.toArray(new RecordDefinition[docs.size()]);
    }

    protected final String[] getFldNames() {
        return this.fldNames;
    }

    /**
     * list of the "Field Types"
     * <p/>
     * NB: may be a list from a previous parse, so may not be the current set/set of columns.
     *
     * @return the field types, indexed by field id
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("EI_EXPOSE_REP")
    public final byte[] getFldTypes() {
        return fldTypes;
    }

    // fastest way to read and ignore a field
    private final static void eatString(DataInputStream in) throws IOException {
        int length = DocumentSerializer.readVInt(in);
        for (int i = 0; i < length; i++) {
            DocumentSerializer.readVInt(in);
        }
    }

    /**
     * Returns trgBuf, or a new array if trgBuf cannot hold srcBufLen chars.
     * If trgBuf is larger than needed, a terminator is written after srcBufLen chars.
     *
     * @param srcBufLen the number of chars required
     * @param trgBuf    a char array (may be null)
     * @return the buffer to use
     */
    private final static char[] ensureCapacity(int srcBufLen, char[] trgBuf) {
        final int trgBufLen = (trgBuf == null) ? 0 : trgBuf.length;

        if (trgBufLen == srcBufLen)
            return trgBuf;

        if (trgBufLen < srcBufLen) {
            trgBuf = new char[srcBufLen];
        } else {
            trgBuf[srcBufLen] = '\0';     // add terminator
        }
        return trgBuf;
    }

    // read chars from the DataInputStream into an array - fastest way possible to read a stream of characters
    private final static char[] readString(DataInputStream in, char[] buf) throws IOException {
        final int length = DocumentSerializer.readVInt(in);
        final char[] data = ensureCapacity(length, buf);
        for (int i = 0; i < length; i++) {
            data[i] = (char) DocumentSerializer.readVInt(in);
        }
        return data;
    }
}
