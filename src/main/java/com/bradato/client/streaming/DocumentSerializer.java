/*
 * Encodes documents, their fields, values, token lists and nested children into a stream of
 * fixed-width primitives and variable-length ints, and decodes the same layout back. Each document
 * is a flag word, then optional header values, then a run of field records ended by a zero marker,
 * then optionally a count and the children written the same way. Field records refer to numbered
 * field definitions. The writer assigns a number the first time it meets a
 * name/type/locale/display-name combination and emits that definition inline, and the reader
 * stores definitions by number as they arrive. Both tables live on the instance and persist across
 * calls, so a stream produced by one writer instance must be decoded from its start, in order, by
 * one reader instance.
 */
package com.bradato.client.streaming;

import com.bradato.model.ByteArrayContentPointer;
import com.bradato.model.ContentPointer;
import com.bradato.model.RemoteContentPointer;
import com.bradato.model.document.BradatoDocument;
import com.bradato.model.document.BooleanField;
import com.bradato.model.document.ContentPointerField;
import com.bradato.model.document.DateField;
import com.bradato.model.document.DocumentMode;
import com.bradato.model.document.DoubleField;
import com.bradato.model.document.Field;
import com.bradato.model.document.FieldValue;
import com.bradato.model.document.FloatField;
import com.bradato.model.document.IntegerField;
import com.bradato.model.document.LongField;
import com.bradato.model.document.ObjectField;
import com.bradato.model.document.PointField;
import com.bradato.model.document.ResponseDocument;
import com.bradato.model.document.StringField;
import com.bradato.model.geometry.Circle;
import com.bradato.model.geometry.Ellipse;
import com.bradato.model.geometry.Point;
import com.bradato.model.geometry.Polygon;
import com.bradato.model.geometry.Rectangle;
import com.bradato.model.token.Token;
import com.bradato.model.token.TokenIterator;
import com.bradato.model.token.TokenList;
import com.bradato.util.LocaleUtils;
import com.bradato.util.ObjectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serializes {@link BradatoDocument}s and {@link ResponseDocument}s to a compact binary format.
 */
public final class DocumentSerializer {

    /**
     * Shared empty starting table for decoded definitions; readFields replaces it with a grown
     * copy before storing anything, so this array itself stays empty.
     */
    private static final FieldDef[] DEFAULT_FIELDS = new FieldDef[0];

    /**
     * Initial capacity used when reading length-prefixed data; buffers grow as data actually arrives.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    
    /**
     * The document has an id.
     */
    protected static final int DOC_ID_FLAG = 0x0001;
    /**
     * The document has a locale
     */
    protected static final int DOC_LOCALE_FLAG = 0x0008;
    /**
     * The document has a correlation id.
     */
    protected static final int DOC_CORRELATION_ID_FLAG = 0x0010;
    /**
     * The document has children.
     */
    protected static final int DOC_CHILDREN_FLAG = 0x0020;
    /**
     * The document has total children.
     */
    protected static final int DOC_TOTAL_CHILDREN_FLAG = 0x0040;
    /**
     * The document mode is 'ADD'.
     */
    protected static final int DOC_ADD_MODE = 0x0080;
    /**
     * The document mode is 'DELETE'.
     */
    protected static final int DOC_DELETE_MODE = 0x0100;
    /**
     * The document mode is 'PARTIAL'.
     */
    protected static final int DOC_PARTIAL_MODE = 0x0200;
    /**
     * The document mode is 'CREATE'.
     */
    protected static final int DOC_CREATE_MODE = 0x0400;
    
    
    /**
     * The token has text.
     */
    protected static final int TOKEN_TEXT_FLAG = 0x0001;

    /**
     * The token has annotations.
     */
    protected static final int TOKEN_ANNOTATIONS_FLAG = 0x0002;

    /**
     * The token has a start offset.
     */
    protected static final int TOKEN_START_OFFSET_FLAG = 0x0004;

    /**
     * The token has an end offset.
     */
    protected static final int TOKEN_END_OFFSET_FLAG = 0x0008;
    
    /**
     * The next field def is locale sensitive.
     */
    protected static final byte FIELD_DEF_LOCALE = 0x0001;
    
    /**
     * The next field def is displayable
     */
    protected static final byte FIELD_DEF_DISPLAY_NAME = 0x0002;
    
    
    /**
     * Type codes written as the single type byte of a field definition and mapped back by
     * newFieldDef; they also index the array built by getFieldHandlers, so they must stay dense
     * from zero.
     */
    private static final byte STRING_FIELD_TYPE = 0;
    private static final byte INTEGER_FIELD_TYPE = 1;
    private static final byte LONG_FIELD_TYPE = 2;
    private static final byte FLOAT_FIELD_TYPE = 3;
    private static final byte DOUBLE_FIELD_TYPE = 4;
    private static final byte BOOLEAN_FIELD_TYPE = 5;
    private static final byte DATE_FIELD_TYPE = 6;
    private static final byte POINT_FIELD_TYPE = 7;
    private static final byte OBJECT_FIELD_TYPE = 8;
    private static final byte CONTENT_POINTER_FIELD_TYPE = 9;
    
    /**
     * Highest type code; getFieldHandlers sizes its array as this plus one, so a type appended
     * after it needs this constant moved to it.
     */
    private static final byte LAST_FIELD_TYPE = CONTENT_POINTER_FIELD_TYPE;

    /**
     * Tag bytes that prefix each value of an object field, telling ObjectFieldDef.read which type
     * to build and how many bytes follow; they are a separate numbering from the field type codes
     * even where the numbers coincide.
     */
    private static final byte INTEGER_TYPE = 1;
    private static final byte LONG_TYPE = 2;
    private static final byte FLOAT_TYPE = 3;
    private static final byte DOUBLE_TYPE = 4;
    /**
     * The tag alone carries the boolean, so no payload byte follows TRUE_TYPE or FALSE_TYPE.
     */
    private static final byte TRUE_TYPE = 5;
    private static final byte FALSE_TYPE = 6;
    private static final byte POINT_TYPE = 7;
    private static final byte DATE_TYPE = 8;
    private static final byte STRING_TYPE = 9;
    private static final byte CIRCLE_TYPE = 10;
    private static final byte ELLIPSE_TYPE = 11;
    private static final byte POLYGON_TYPE = 12;
    private static final byte RECTANGLE_TYPE = 13;
    private static final byte BIG_INTEGER_TYPE = 14;
    private static final byte BIG_DECIMAL_TYPE = 15;
    

    /**
     * Header byte of each content-pointer value, choosing between the store/uri/id layout and the
     * inline byte-array layout.
     */
    private static final byte REMOTE_CONTENT_POINTER = 0;
    private static final byte BYTE_ARRAY_CONTENT_POINTER = 1;    
    
    /**
     * Pseudo ids written into the same variable-length int stream as field numbers; real numbers
     * start at FIELD_NULL + 1, so the reader can tell markers from field references by value
     * alone.
     */
    protected static final int FIELD_EOF = 0;
    protected static final int FIELD_DEF = 1;
    protected static final int FIELD_LOCALE = 2;
    protected static final int FIELD_TOKENLIST = 3;
    protected static final int FIELD_NULL = 4;
    
    /**
     * Writer side: maps each distinct field key to the definition already emitted, so later fields
     * with an equal key write only their number.
     */
    private final Map<FieldDefKey, FieldDef> fieldDefs = new HashMap<FieldDefKey, FieldDef>();
    /**
     * Last number handed out by the writer; starting at FIELD_NULL makes the first definition
     * number 5, the lowest value readFields accepts.
     */
    private int maxFieldId = FIELD_NULL;
    /**
     * Scratch key reused for lookups in writeField so no key is allocated per field; it is swapped
     * for a fresh object once it becomes a map key.
     */
    private FieldDefKey fieldKey = new FieldDefKey();
    /**
     * Reader side: definitions indexed by their number as read from the stream; slots 0 to
     * FIELD_NULL and numbers not yet defined stay null.
     */
    private FieldDef[] fields = DocumentSerializer.DEFAULT_FIELDS;


    /**
     * Legacy name for {@link #writeSearchDocument(OutputStream, ResponseDocument)}
     * 
     * @param out not null
     * @param doc not null
     * @throws IOException if a failure occurs accessing <code>out</code>
     * @deprecated use {@link #writeSearchDocument(OutputStream, ResponseDocument)}
     */
    @Deprecated()
    public void write(OutputStream out, ResponseDocument doc) throws IOException {    
        // Delegates unchanged, so the bytes written are identical to writeSearchDocument's,
        // children included.
        this.writeSearchDocument(out, doc);
    }
    
    /**
     * Writes an {@link BradatoDocument} to the given stream. 
     * 
     * @param out not null
     * @param doc not null
     * @throws IOException if a failure occurs accessing <code>out</code>
     */
    public void writeIngestDocument(OutputStream out, BradatoDocument doc) throws IOException {
        // A null child array and a total of -1 leave both child flags clear, which is exactly what
        // readIngestDocument requires.
        writeDocument(new DataOutputStream(out), doc, null, -1);
    }
    
    /**
     * Writes an {@link ResponseDocument} to the given stream. 
     * 
     * @param out not null
     * @param doc not null
     * @throws IOException if a failure occurs accessing <code>out</code>
     */
    public void writeSearchDocument(OutputStream out, ResponseDocument doc) throws IOException {
        // The document's own children and total are passed so writeDocument can set the child
        // flags and recurse; a null child array leaves the children flag clear.
        writeDocument(new DataOutputStream(out), doc, doc.getChildren(), doc.getTotalChildren());
    }

    
    /**
     * Reads a {@link ResponseDocument} from the given stream. 
     * 
     * @param in not null
     * @return not null
     * @throws IOException if a failure occurs accessing <code>in</code>
     * @deprecated use {@link #readSearchDocument(InputStream)}
     */
    @Deprecated()
    public ResponseDocument read(InputStream in) throws IOException {
        // Same decoding as readSearchDocument, including the recursive children.
        return readSearchDocument(in);
    }
    
    
    /**
     * Reads an {@link BradatoDocument} from the given stream. 
     * 
     * @param is not null
     * @return not null
     * @throws IOException if a failure occurs accessing <code>in</code> or the doc has children
     */
    public BradatoDocument readIngestDocument(InputStream is) throws IOException {
        // DataInputStream adds no buffer of its own, so bytes after this document stay in the
        // underlying stream for the next read.
        DataInputStream in = new DataInputStream(is);
        // Given these flags the header continues with id, total children, correlation id and
        // locale in that order; the total never appears here because the child flags are refused
        // below.
        int flags = in.readInt();
        //if there are children, this is an invalid ingest document
        if (isSet(flags, DocumentSerializer.DOC_TOTAL_CHILDREN_FLAG) || isSet(flags, DocumentSerializer.DOC_CHILDREN_FLAG)) {
            // Refused right after the flag word, before any field definitions of this document are
            // read into the instance table.
            throw new IOException("Ingest Documents Cannot Contain Children");
        }
        
        // Without the id flag the document is built with an empty id; the writer omits the id both
        // when it is missing and when it is empty.
        String id = isSet(flags, DocumentSerializer.DOC_ID_FLAG) ? readString(in) : "";
        BradatoDocument doc = new BradatoDocument(id);
        
        //set the mode - by default, it's RESULT
        if (isSet(flags, DOC_ADD_MODE)) {
            // Bits are tested in a fixed order, so if several mode bits were set ADD would win,
            // then DELETE, PARTIAL and CREATE; getFlag only ever sets one of them.
            doc.setMode(DocumentMode.ADD);
        } else if (isSet(flags, DOC_DELETE_MODE)) {
            doc.setMode(DocumentMode.DELETE);
        } else if (isSet(flags, DOC_PARTIAL_MODE)) {
            doc.setMode(DocumentMode.PARTIAL);
        } else if (isSet(flags, DOC_CREATE_MODE)) {
            doc.setMode(DocumentMode.CREATE);
        } else {
            // No mode bit is how getFlag encodes RESULT, so a document written in RESULT mode
            // round-trips to RESULT.
            doc.setMode(DocumentMode.RESULT);
        }
        
        
        
        // Read after the id and before the locale, the order writeDocument emits them in.
        if (isSet(flags, DOC_CORRELATION_ID_FLAG)) {
            doc.setCorrelationId(readString(in));
        }
        
        if (isSet(flags, DOC_LOCALE_FLAG)) {
            doc.setLocale(readLocale(in));
        }
        
        // Consumes field records up to and including the FIELD_EOF marker, possibly adding
        // definitions to the instance table that later documents rely on.
        readFields(in, doc);
                
        return doc;
    }
    
    
    /**
     * Reads a {@link ResponseDocument} (and all its children) from the given stream. 
     * 
     * @param in not null
     * @return not null
     * @throws IOException if a failure occurs accessing <code>in</code>
     */
    public ResponseDocument readSearchDocument(InputStream in) throws IOException {
        return readResponseDocument(new DataInputStream(in));
    }
    
    /**
     * Decodes one document and recurses for each child, consuming the header in the order
     * writeDocument writes it; the mode bits in the flag word are not examined here.
     */
    private ResponseDocument readResponseDocument(DataInputStream in) throws IOException {
        int flags = in.readInt();
        String id = isSet(flags, DocumentSerializer.DOC_ID_FLAG) ? readString(in) : "";
        ResponseDocument doc = new ResponseDocument(id);
        
        // The total is independent of the children flag: a document may report a total without
        // carrying children, or carry children without a total.
        if (isSet(flags, DocumentSerializer.DOC_TOTAL_CHILDREN_FLAG)) {
            doc.setTotalChildren(in.readLong());
        }
        
        if (isSet(flags, DocumentSerializer.DOC_CORRELATION_ID_FLAG)) {
            doc.setCorrelationId(readString(in));
        }
        
        if (isSet(flags, DocumentSerializer.DOC_LOCALE_FLAG)) {
            doc.setLocale(readLocale(in));
        }
        
        // Fields sit between the header and the child list, so the child count is only reached
        // after the FIELD_EOF marker has been consumed.
        readFields(in, doc);

        
        //read the children
        if (isSet(flags, DOC_CHILDREN_FLAG)) {
            int count = in.readInt();
            // Negative counts are refused; a zero count still yields an empty child array rather
            // than leaving children unset.
            if (count < 0) {
                throw new IOException("Invalid Child Count: " + count);
            }
            // Capacity is capped at READ_CHUNK_SIZE so a large count in a damaged stream does not
            // preallocate; the list grows only as children are actually decoded.
            List<ResponseDocument> children = new ArrayList<ResponseDocument>(Math.min(count, READ_CHUNK_SIZE));
            for (int i = 0; i < count; i++) {
                // Every child shares this instance's definition table, so a definition introduced
                // inside one child is visible to later siblings and later documents.
                children.add(readResponseDocument(in));
            }
            doc.setChildren(children.toArray(new ResponseDocument[children.size()]));
        }

        
        return doc;
    }

    /**
     * Drives the field-record loop: next always holds an id already read, and each branch consumes
     * one record and reads the id that follows it. FIELD_DEF records update the instance table,
     * FIELD_NULL adds an empty field, and any other value names a defined field whose handler
     * reads its values and returns the id that ended them.
     */
    private void readFields(DataInputStream in, BradatoDocument doc) throws IOException {
        //read the fields
        boolean more = true;
        int next = readVInt(in);
        do {
            switch (next) {
            case FIELD_EOF:
                // FIELD_EOF ends the loop without reading further, leaving the stream at the child
                // count or at the next document.
                more = false;
                break;
            case FIELD_DEF:
                //read a field def and save it
                FieldDef field = readFieldDef(in);
                // ids are handed out one after another, so a new id is at most one past the known ones
                if (field.fieldId <= FIELD_NULL || field.fieldId > Math.max(fields.length, FIELD_NULL + 1)) {
                    // Example: with an empty table the first definition must be 5, since max(0, 5)
                    // is 5; after it is stored the table has 15 slots, so numbers up to 15 are
                    // accepted next, while 4 or below is always refused because those values are
                    // markers.
                    throw new IOException("Invalid Field Id: " + field.fieldId);
                }
                if (field.fieldId >= fields.length) {
                    // Grows to ten past the new number so a run of consecutive definitions does
                    // not copy on every one; copying also leaves the shared DEFAULT_FIELDS array
                    // untouched.
                    fields = Arrays.copyOf(fields, field.fieldId + 10);
                }
                // A repeated number overwrites the earlier definition; fields already added to
                // documents are not affected.
                fields[field.fieldId] = field;
                next = readVInt(in);
                break;
            case FIELD_NULL:
                //read a null field
                next = getFieldDef(readVInt(in)).readNull(in, doc);
                break;
            default:
                //otherwise, it's a real field value.  the value of next is the field id
                next = getFieldDef(next).read(in, doc);
            }

        } while (more);
    }

    /**
     * Guards every lookup by number; negative numbers are possible because the five-byte form of
     * readVInt decodes to any int.
     */
    private FieldDef getFieldDef(int fieldId) throws IOException {
        if (fieldId < 0 || fieldId >= fields.length || fields[fieldId] == null) {
            throw new IOException("Undefined Field Id: " + fieldId);
        }
        return fields[fieldId];
    }
    
    

    /**
     * Maps a mode to at most one flag bit; RESULT and any unlisted mode map to no bit, which
     * readIngestDocument decodes as RESULT.
     */
    private int getFlag(DocumentMode mode) {
        switch (mode) {
        case ADD:
            return DOC_ADD_MODE;
        case DELETE:
            return DOC_DELETE_MODE;
        case PARTIAL:
            return DOC_PARTIAL_MODE;
        case CREATE:
            return DOC_CREATE_MODE;
        case RESULT:
        default:
            //RESULTS come through as if no mode flag is set.
            return 0;
        }
        
    }
    
    /**
     * Writes one document header, its field records and the end marker, then recursively the
     * children; the header order id, total, correlation id, locale must match both readers, and a
     * total of -1 means no total.
     */
    private void writeDocument(DataOutputStream out, BradatoDocument doc, 
                               ResponseDocument[] children, long totalChildren) throws IOException {
        // An id is written only when the document reports one and it is non-empty, so a missing id
        // and an empty id produce the same bytes.
        String id = BradatoDocument.containsId(doc) ? doc.getId() : null;
        String correlationId = doc.getCorrelationId();
        Locale locale = doc.getLocale();
        
        // Mode bits share the word with the presence flags; none of the bit values overlap.
        int flags = getFlag(doc.getMode());
        flags = set(flags, DocumentSerializer.DOC_ID_FLAG, id != null && id.length() > 0);
        flags = set(flags, DocumentSerializer.DOC_LOCALE_FLAG, locale != null);
        flags = set(flags, DocumentSerializer.DOC_CORRELATION_ID_FLAG, correlationId != null);
        flags = set(flags, DocumentSerializer.DOC_CHILDREN_FLAG, children != null);
        // Only -1 means no total; every other value, zero included, sets the flag and is written
        // as an eight-byte long.
        flags = set(flags, DocumentSerializer.DOC_TOTAL_CHILDREN_FLAG, totalChildren != -1);
        
        out.writeInt(flags);
        
        if (id != null && id.length() > 0)  {
            writeString(out, id);
        }

        if (totalChildren != -1) {
            out.writeLong(totalChildren);
        }
        
        if (correlationId != null) {
            writeString(out, correlationId);
        }
        
        if (locale != null) {
            // Stored as Locale.toString text and parsed back by readLocale through
            // LocaleUtils.parseLocale.
            writeString(out, locale.toString());
        }
       
        // A field whose key is new to this instance first emits a FIELD_DEF record, so definitions
        // appear inline just before their first use.
        for (Field f : doc) {
            writeField(out, f);
        }
        
        //Write End of Fields Marker
        writeVInt(out, FIELD_EOF);
        
        //write the children
        if (children != null) {
            // The child count is a fixed four-byte int, unlike the variable-length lengths used
            // for strings and byte arrays.
            out.writeInt(children.length);
            for (ResponseDocument d : children) {
                // Each child is written with its own children and total, so the nesting in the
                // stream mirrors the object tree and is read back by the recursion in
                // readResponseDocument.
                writeDocument(out, d, d.getChildren(), d.getTotalChildren());
            }
        }
    }
    
    /**
     * Builds one handler per type code, indexed by that code, using the no-argument constructors,
     * so each handler carries fieldId -1 and no key.
     */
    protected static FieldDef[] getFieldHandlers() {
        FieldDef[] retHandlers = new FieldDef[LAST_FIELD_TYPE + 1];
        
        retHandlers[STRING_FIELD_TYPE] = new StringFieldDef();
        retHandlers[INTEGER_FIELD_TYPE] = new IntegerFieldDef();
        retHandlers[LONG_FIELD_TYPE] = new LongFieldDef();
        retHandlers[FLOAT_FIELD_TYPE] = new FloatFieldDef();
        retHandlers[DOUBLE_FIELD_TYPE] = new DoubleFieldDef();
        retHandlers[BOOLEAN_FIELD_TYPE] = new BooleanFieldDef();
        retHandlers[DATE_FIELD_TYPE] = new DateFieldDef();
        retHandlers[POINT_FIELD_TYPE] = new PointFieldDef();
        retHandlers[OBJECT_FIELD_TYPE] = new ObjectFieldDef();
        retHandlers[CONTENT_POINTER_FIELD_TYPE] = new ContentPointerFieldDef();
        
        return retHandlers;
    }
    
    /**
     * Picks the handler class from the key's type byte; an unknown byte throws
     * IllegalStateException, not IOException. The definition keeps the key object it is given,
     * which is why writeField replaces its scratch key after storing one.
     */
    private FieldDef newFieldDef(int fieldId, FieldDefKey key) {
        switch (key.type) {
        case STRING_FIELD_TYPE:
            return new StringFieldDef(fieldId, key);
        case INTEGER_FIELD_TYPE:
            return new IntegerFieldDef(fieldId, key);
        case LONG_FIELD_TYPE:
            return new LongFieldDef(fieldId, key);
        case FLOAT_FIELD_TYPE:
            return new FloatFieldDef(fieldId, key);
        case DOUBLE_FIELD_TYPE:
            return new DoubleFieldDef(fieldId, key);
        case BOOLEAN_FIELD_TYPE:
            return new BooleanFieldDef(fieldId, key);
        case DATE_FIELD_TYPE:
            return new DateFieldDef(fieldId, key);
        case POINT_FIELD_TYPE:
            return new PointFieldDef(fieldId, key);
        case OBJECT_FIELD_TYPE:
            return new ObjectFieldDef(fieldId, key);
        case CONTENT_POINTER_FIELD_TYPE:
            return new ContentPointerFieldDef(fieldId, key);
        default:
            throw new IllegalStateException("Field Type Key '" + key.type + "' for field '" + key.name + "' not supported");
        }
    }
    
    /**
     * Reads a definition in the order writeFieldDef writes it, minus the FIELD_DEF marker that
     * readFields already consumed: number, type byte, name, option byte, then the locale and
     * display name when their bits are set.
     */
    private FieldDef readFieldDef(DataInputStream in) throws IOException {
        int fieldId = readVInt(in);
        FieldDefKey key = new FieldDefKey();
        key.type = in.readByte();
        key.name = readString(in);
        
        // Example: a field with both a locale and a display name has option byte 0x03, and the
        // locale string precedes the display name.
        byte flags = in.readByte();
        
        if ((flags & FIELD_DEF_LOCALE) != 0) {
            key.locale = readLocale(in);
        }
        if ((flags & FIELD_DEF_DISPLAY_NAME) != 0) {
            key.displayName = readString(in);
        }
        
        return newFieldDef(fieldId, key);
    }
    
    /**
     * Layout: marker, number, type byte, name, option byte, optional locale text, optional display
     * name; readFieldDef depends on this exact order.
     */
    private void writeFieldDef(DataOutputStream out, FieldDef field) throws IOException {
        writeVInt(out, FIELD_DEF);
        writeVInt(out, field.fieldId);
        out.writeByte(field.key.type);
        writeString(out, field.key.name);
        
        byte flags = 0;
        
        if (field.key.locale != null) {
            flags |= FIELD_DEF_LOCALE;
        }
        if (field.key.displayName != null) {
            flags |= FIELD_DEF_DISPLAY_NAME;
        }
        out.writeByte(flags);
        
        if (field.key.locale != null) {
            writeString(out, field.key.locale.toString());
        }
        if (field.key.displayName != null) {
            writeString(out, field.key.displayName);
        }
        
    }
    
    /**
     * Looks the field up by type, name, locale and display name; on a miss it takes the next
     * number, emits the definition and stores it, and only then writes the values, so a reader
     * always meets the definition before the values that use it.
     */
    private void writeField(DataOutputStream out, Field field) throws IOException {
        
        fieldKey.type = getFieldType(field);
        fieldKey.name = field.getName();
        fieldKey.locale = field.getLocale();
        fieldKey.displayName = field.getDisplayName();
        
        
        FieldDef def = fieldDefs.get(fieldKey);
        if (def == null) {
            // Pre-increment: with maxFieldId at 4 the first new key gets 5, the next 6, and the
            // count continues across every document this instance writes.
            def = newFieldDef(++maxFieldId, fieldKey);
            writeFieldDef(out, def);
            fieldDefs.put(fieldKey, def);
            // The map now holds the scratch key as an entry key; a fresh object keeps the next
            // lookup from mutating that entry's key and breaking the map.
            fieldKey = new FieldDefKey();
        }
        
        def.write(out, field);

    }
    
    
    /**
     * Maps the field's class to its type code; any other class is refused with
     * IllegalArgumentException before writeField emits anything for that field.
     */
    private byte getFieldType(Field field) {
        if (field instanceof StringField) {
            return STRING_FIELD_TYPE;
        } else if (field instanceof IntegerField) {
            return INTEGER_FIELD_TYPE;
        } else if (field instanceof LongField) {
            return LONG_FIELD_TYPE;
        } else if (field instanceof FloatField) {
            return FLOAT_FIELD_TYPE;
        } else if (field instanceof DoubleField) {
            return DOUBLE_FIELD_TYPE;
        } else if (field instanceof BooleanField) {
            return BOOLEAN_FIELD_TYPE;
        } else if (field instanceof DateField) {
            return DATE_FIELD_TYPE;
        } else if (field instanceof PointField) {
            return POINT_FIELD_TYPE;
        } else if (field instanceof ObjectField) {
            return OBJECT_FIELD_TYPE;
        } else if (field instanceof ContentPointerField) {
            return CONTENT_POINTER_FIELD_TYPE;
        } else {
            throw new IllegalArgumentException("Field Type '" + field.getClass().getName() + "' not supported");
        }
        
    }

    
    
    //READING AND WRITING UTILITY METHODS
    
    private static char[] readCharArray(DataInputStream in) throws IOException {
        // The length prefix is a variable-length int; negative values are refused because the
        // five-byte form can decode to one.
        int length = readVInt(in);
        if (length < 0) {
            throw new IOException("Invalid String Length: " + length);
        }
        // The buffer starts at no more than READ_CHUNK_SIZE chars and doubles only as chars
        // arrive, capped at the declared length, so it ends exactly that long; for 20000 chars it
        // goes 8192, then 16384, then 20000.
        char[] data = new char[Math.min(length, READ_CHUNK_SIZE)];
        for (int i = 0; i < length; i++) {
            if (i == data.length) {
                data = Arrays.copyOf(data, (int) Math.min(length, data.length * 2L));
            }
            // Each char travels as its own variable-length int: ASCII takes one byte, values up to
            // 0x3FFF two, the rest of the char range three; the cast keeps the low 16 bits of the
            // decoded value.
            data[i] = (char)readVInt(in);
        }
        return data;
    }

    
    protected static String readString(DataInputStream in) throws IOException {
        // Because the array is exactly the declared length, the string carries no trailing
        // padding.
        return new String(readCharArray(in));
    }
    
    
    /**
     * Writes the char count, then each UTF-16 unit on its own, so surrogate pairs pass through as
     * two units; example: "é" (233) becomes count 0x01, then 0x80 0xE9.
     */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        int length = value.length();
        writeVInt(out, length);
        for (int i = 0; i < length; i++) {
            writeVInt(out, value.charAt(i));
        }
        
    }
    
    
    /**
     * Reads token records until a zero flag word; each record is flags, position increment, text,
     * then optional annotations, start and end in that order. The text is read whatever the text
     * bit says, matching writeTokenList, which always writes it.
     */
    private static TokenList readTokenList(DataInputStream in) throws IOException {
        TokenList tokens = new TokenList();
        
        int flags = readVInt(in);
        while (flags != 0) {
            
            int increment = readVInt(in);
            Token token = new Token(readString(in));
            if (isSet(flags, TOKEN_ANNOTATIONS_FLAG)) {
                token.setAnnotations(in.readLong());
            }
            if (isSet(flags, TOKEN_START_OFFSET_FLAG)) {
                // Offsets absent from the stream are left at the token's defaults.
                token.setStartOffset(in.readInt());
            }
            if (isSet(flags, TOKEN_END_OFFSET_FLAG)) {
                token.setEndOffset(in.readInt());
            }
            
            // The increment restores the position gap the writer took from its iterator.
            tokens.add(token, increment);
            
            flags = readVInt(in);
        }
        
        return tokens;
    }


    /**
     * The text bit is always set, so every record's flag word is nonzero and cannot be taken for
     * the end marker; example: annotations set, start 0, end 7 gives 1 | 2 | 8 = 11.
     */
    private static int getTokenFlags(Token token) {
        int flags = TOKEN_TEXT_FLAG;
        flags = set(flags, TOKEN_ANNOTATIONS_FLAG, token.getAnnotations() != 0);
        flags = set(flags, TOKEN_START_OFFSET_FLAG, token.getStartOffset() != 0);
        flags = set(flags, TOKEN_END_OFFSET_FLAG, token.getEndOffset() != 0);
        
        return flags;
    }
    
    private static void writeTokenList(DataOutputStream out, TokenList value) throws IOException {
        
        TokenIterator iter = value.iterator();
        while (iter.hasNext()) {
            Token token = iter.next();
            // Each optional value below is written under the same non-zero test getTokenFlags
            // used, keeping flags and payload in step.
            writeVInt(out, getTokenFlags(token));
            writeVInt(out, iter.getPositionIncrement());
            writeString(out, token.getText());
            if (token.getAnnotations() != 0) {
                out.writeLong(token.getAnnotations());
            }
            if (token.getStartOffset() != 0) {
                out.writeInt(token.getStartOffset());
            }
            if (token.getEndOffset() != 0) {
                out.writeInt(token.getEndOffset());
            }
        }
        
        //write end of token list marker
        writeVInt(out, 0);
    }

    
    /**
     * Reads store name, uri and id in the order writeContentPointer writes them and returns a
     * RemoteContentPointer whatever class was written.
     */
    private static ContentPointer readContentPointer(DataInputStream in) throws IOException {
        String storeName = readString(in);
        String uri = readString(in);
        String id = readString(in);
        return new RemoteContentPointer(id, uri, storeName);
    }
    
    
    private static void writeContentPointer(DataOutputStream out, ContentPointer value) throws IOException {
        writeString(out, value.getStoreName());
        writeString(out, value.getExternalUri());
        writeString(out, value.getId());
    }
    
    
    /**
     * Reads the id, a byte count, then the bytes, growing the buffer like readCharArray so it ends
     * exactly the declared size; for 20000 bytes the reads fill up to 8192, then 16384, then
     * 20000.
     */
    private static ContentPointer readByteArray(DataInputStream in) throws IOException {
        String id = readString(in);
        int bytes = readVInt(in);
        if (bytes < 0) {
            throw new IOException("Invalid Byte Array Length: " + bytes);
        }
        byte[] b = new byte[Math.min(bytes, READ_CHUNK_SIZE)];
        try {
            int read = 0;
            while (read < bytes) {
                if (read == b.length) {
                    b = Arrays.copyOf(b, (int) Math.min(bytes, b.length * 2L));
                }
                // readFully fills from the current offset to the end of the buffer or throws
                // EOFException, which is rewrapped so a short stream reports a truncated array.
                in.readFully(b, read, b.length - read);
                read = b.length;
            }
        } catch (EOFException e) {
            throw new IOException("Truncated Byte Array", e);
        }
        return new ByteArrayContentPointer(id, b);
    }
    
    
    /**
     * A null byte array is written as length 0, so it reads back as an empty array.
     */
    private static void writeByteArray(DataOutputStream out, ByteArrayContentPointer value) throws IOException {
        writeString(out, value.getId());
        if (value.getBytes() != null) {
            writeVInt(out, value.getBytes().length);
            out.write(value.getBytes());
        } else {
            writeVInt(out, 0);
        }
    }

    
    /**
     * Vertex count as a four-byte int, then x and y doubles per vertex; readPolygon refuses a
     * negative count.
     */
    private static void writePolygon(DataOutputStream out, Polygon shape) throws IOException {
        int length = shape.size();
        out.writeInt(length);
        for (int i = 0; i < length; i++) {
            out.writeDouble(shape.fastGetX(i));
            out.writeDouble(shape.fastGetY(i));
        }
    }
    
    
    private static Polygon readPolygon(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Invalid Polygon Size: " + length);
        }
        // Initial capacity capped like other counts; vertices are added one by one as they are
        // read.
        Polygon shape = new Polygon(Math.min(length, READ_CHUNK_SIZE));
        for (int i = 0; i < length; i++) {
            double x = in.readDouble();
            double y = in.readDouble();
            shape.addPoint(x, y);
        }
        return shape;
    }

    /**
     * Min x, min y, max x, max y, the order readRectangle sets them in.
     */
    private static void writeRectangle(DataOutputStream out, Rectangle shape) throws IOException {
        out.writeDouble(shape.getMinimumX());
        out.writeDouble(shape.getMinimumY());
        out.writeDouble(shape.getMaximumX());
        out.writeDouble(shape.getMaximumY());
    }
    
    
    private static Rectangle readRectangle(DataInputStream in) throws IOException {
        Rectangle shape = new Rectangle();
        shape.setMinimumX(in.readDouble());
        shape.setMinimumY(in.readDouble());
        shape.setMaximumX(in.readDouble());
        shape.setMaximumY(in.readDouble());
        return shape;
    }
    
    
    /**
     * Center x, center y and radius, matching readCircle.
     */
    private static void writeCircle(DataOutputStream out, Circle shape) throws IOException {
        out.writeDouble(shape.getCenterX());
        out.writeDouble(shape.getCenterY());
        out.writeDouble(shape.getRadius());
    }
    
    
    private static Circle readCircle(DataInputStream in) throws IOException {
        Circle shape = new Circle();
        shape.setCenterX(in.readDouble());
        shape.setCenterY(in.readDouble());
        shape.setRadius(in.readDouble());
        return shape;
    }
    
    
    /**
     * Center, both radii and rotation angle as five doubles, matching readEllipse.
     */
    private static void writeEllipse(DataOutputStream out, Ellipse shape) throws IOException {
        out.writeDouble(shape.getCenterX());
        out.writeDouble(shape.getCenterY());
        out.writeDouble(shape.getRadiusA());
        out.writeDouble(shape.getRadiusB());
        out.writeDouble(shape.getRotationAngle());
    }
    
    
    private static Ellipse readEllipse(DataInputStream in) throws IOException {
        Ellipse shape = new Ellipse();
        shape.setCenterX(in.readDouble());
        shape.setCenterY(in.readDouble());
        shape.setRadiusA(in.readDouble());
        shape.setRadiusB(in.readDouble());
        shape.setRotationAngle(in.readDouble());
        return shape;
    }

    /**
     * Parses the text written from Locale.toString by writeDocument, writeFieldDef and
     * FieldDef.write.
     */
    protected static Locale readLocale(DataInputStream in) throws IOException {
        return LocaleUtils.parseLocale(readString(in));
    }
    
    
    
    private static boolean isSet(int flags, int flag) {
        return (flags & flag) != 0;
    }
    
    
    /**
     * Returns flags unchanged when value is false, so it can only add bits, never clear them.
     */
    private static int set(int flags, int flag, boolean value) {
        if (value) {
            return flags | flag;
        } else {
            return flags;
        }
    }
    
    
    /**
     * Writes an int using variable length encoding.  Writes between one and
     * five bytes.  Smaller non-negative values take fewer bytes.
     * 
     * @param out not null
     * @param value the value to write
     * @throws IOException
     */
    public static void writeVInt(DataOutputStream out, int value) throws IOException {
        // Prefix-coded: the count of leading one bits in the first byte tells how many bytes
        // follow; example: 300 fails the 7-bit test but passes the 14-bit one, writing 0x81 then
        // 0x2C.
        if ((value & ~( 0x7F)) == 0) { //value < 128
            out.writeByte((byte)value);
        } else if ((value & ~(0x3FFF)) == 0) { //value < 16384
            out.writeByte((byte) ((value >> 8) | 0x80));
            out.writeByte((byte) (value & 0xFF));
        } else if ((value & ~(0x1FFFFF)) == 0) {  // value < 2097152
            out.writeByte((byte) ((value >> 16) | 0xC0));
            out.writeByte((byte) ((value >>  8) & 0xFF));
            out.writeByte((byte) (value & 0xFF));
        } else if ((value & ~(0x0FFFFFFF)) == 0) { //value < 268435456
            out.writeByte((byte) ((value >> 24) | 0xE0));
            out.writeByte((byte) ((value >> 16) & 0xFF));
            out.writeByte((byte) ((value >>  8) & 0xFF));
            out.writeByte((byte) (value & 0xFF));
        } else {
            // Negative values and values of 2^28 or more take five bytes: the 0xF0 marker then all
            // four bytes; -1 becomes 0xF0 FF FF FF FF.
            out.writeByte((byte) 0xF0);
            out.writeByte((byte) (value >> 24));
            out.writeByte((byte) ((value >> 16) & 0xFF));
            out.writeByte((byte) ((value >>  8) & 0xFF));
            out.writeByte((byte) (value & 0xFF));
        }
    }
    
    /**
     * Reads an int using variable length encoding.
     * 
     * @param in not null
     * @return the decoded value
     * @throws IOException
     */
    public static int readVInt(DataInputStream in) throws IOException {
          // The high nibble of the first byte selects the length: 0 to 7 one byte, 8 to 11 two, 12
          // and 13 three, 14 four, 15 five.
          int c = in.readByte() & 0xFF;
          switch (c >> 4) {
            case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
              /* 0xxx */
              return c;
            // Example: 0x81 0x2C decodes as (0x01 << 8) | 0x2C = 300.
            case 8: case 9: case 10: case 11:
              /* 10xx */
              return (c & 0x3F) << 8 | (in.readByte() & 0xFF);
            case 12: case 13:
              /* 110x */
              return (c & 0x1F) << 16 | (in.readByte() & 0xFF) << 8 | (in.readByte() & 0xFF);
            case 14: 
              /* 1110 */
              return (c & 0x0F) << 24 | (in.readByte() & 0xFF) << 16 | (in.readByte() & 0xFF) << 8 | (in.readByte() & 0xFF);
            // The low nibble of 0xF0 carries nothing; the four following bytes are the whole
            // value, which restores negatives such as -1.
            case 15: 
              /* 1111 */
              return (in.readByte() & 0xFF) << 24 | (in.readByte() & 0xFF) << 16 | (in.readByte() & 0xFF) << 8 | (in.readByte() & 0xFF);
            default:
              // c >> 4 of a byte masked to 0..255 is 0 to 15, all handled above, so this branch is
              // not reached.
              throw new IllegalStateException();
          }
    }
  

    
    /**
     * Identity of a field definition: two fields share a number only when type, name, locale and
     * display name all match.
     */
    private static final class FieldDefKey {
        
        private byte type;
        private String name;
        private Locale locale;
        private String displayName;
        
        /**
         * Generates a hashcode using the field name.
         */
        @Override()
        public int hashCode() {
            // Hashing on name alone stays consistent with equals, since equal keys have equal
            // names; the name must be set before the key is hashed or compared.
            return name.hashCode();
        }
        
        @Override()
        public boolean equals(Object other) {
            if (other instanceof FieldDefKey) {
                FieldDefKey o = (FieldDefKey) other;
                // ObjectUtils.equals handles the locale and display name, which may be null; the
                // name is compared directly.
                return type == o.type && 
                       name.equals(o.name) && 
                       ObjectUtils.equals(locale, o.locale) && 
                       ObjectUtils.equals(displayName, o.displayName);
            }
            return false;
        }
    }
    
    
    /**
     * Base of the per-type handlers: subclasses supply how to create an empty field and how to
     * encode and decode one value, while the final methods here handle record structure, value
     * locales and token lists.
     */
    protected static abstract class FieldDef {
        
        protected final int fieldId;
        protected final FieldDefKey key;
        
        /**
         * Used by getFieldHandlers; such an instance has number -1 and no key.
         */
        public FieldDef() {
            fieldId = -1;
            key = null;
        }
        
        public FieldDef(int fieldId, FieldDefKey key) {
            this.fieldId = fieldId;
            this.key = key;
        }
        
        /**
         * This method adds the field (and its values) to the given stream in the binary format.
         * 
         * @param out not null
         * @param field not null
         * @throws IOException
         */
        public final void write(DataOutputStream out, Field field) throws IOException {
            // A field without values is written as FIELD_NULL plus its number, so readNull can
            // recreate it empty.
            int size = field.size();
            if (size == 0) {
                writeVInt(out, FIELD_NULL);
                writeVInt(out, fieldId);
            } else {
                for (int i = 0; i < size; i++) {
                    FieldValue value = field.get(i);
                    // Each value repeats the field number; FieldDef.read keeps collecting values
                    // while the id after a value equals its own number.
                    writeVInt(out, fieldId);
                    write(out, value.getValue());
                    // Optional suffixes follow the value, locale before token list, the order
                    // FieldDef.read tests for them.
                    if (value.getLocale() != null) {
                        writeVInt(out, FIELD_LOCALE);
                        writeString(out, value.getLocale().toString());
                    }
                    if (value.containsTokenList()) {
                        writeVInt(out, DocumentSerializer.FIELD_TOKENLIST);
                        writeTokenList(out, value.getTokenList());
                    }
                }
                
            }
    
        }
        
        /**
         * This method reads a null field from the given input stream and adds it to the document.
         * 
         * @param in not null
         * @param doc not null
         * @return the next pseudo field id to read
         * @throws IOException
         */
        public final int readNull(DataInputStream in, BradatoDocument doc) throws IOException {
            // The field's own locale and display name come from the definition key, not from the
            // record.
            Field field = createField();
            field.setLocale(key.locale);
            field.setDisplayName(key.displayName);
            
            //adds the field without any values
            doc.setField(field);

            // The id read here is passed back to readFields as its next id.
            return readVInt(in);
        }
        
    
        /**
         * This method reads a field (and its values) from the given input stream and adds it to the document.
         * 
         * @param in not null
         * @param doc not null
         * @return the next pseudo field id to read
         * @throws IOException
         */
        public final int read(DataInputStream in, BradatoDocument doc) throws IOException {
            // Reads values of this field until a different id turns up; the caller has already
            // consumed the first occurrence of this field's number.
            Field field = createField();
            field.setLocale(key.locale);
            field.setDisplayName(key.displayName);
            
            //read the rest of the values
            int nextId = fieldId;
            // Example: the stream 5, value, 2, locale, 5, value, 0 gives one field with two
            // values, the first carrying a locale, and returns 0.
            do {
                //read the next field value
                FieldValue value = new FieldValue(read(in));
                nextId = readVInt(in);
                
                //if the next value is a locale, read it
                if (nextId == FIELD_LOCALE) {
                    value.setLocale(readLocale(in));
                    nextId = readVInt(in);
                }
                
                //if the next value is a tokenlist, read it
                if (nextId == FIELD_TOKENLIST) {
                    value.setTokenList(readTokenList(in));
                    nextId = readVInt(in);
                }
                
                field.add(value);
            } while (nextId == fieldId); //if the next id is not this id, the field is complete
            
            doc.setField(field);
            // The returned id is a marker or another field's number and becomes readFields' next
            // id.
            return nextId;
        }
        
        /**
         * Creates a new empty Field with the name in the fieldKey
         * 
         * @return not null
         */
        protected abstract Field createField();

        /**
         * Returns the next value of this field, decoded according to the 
         * FieldDefinition
         * 
         * @param in not null
         * @return may be null
         * @throws IOException if a failure occurs reading from the stream
         */
        protected abstract Object read(DataInputStream in) throws IOException;

        /**
         * Encodes and writes the value to the stream.
         * 
         * @param out not null
         * @param value not null
         * @throws IOException if a failure occurs writing to the stream
         */
        protected abstract void write(DataOutputStream out, Object value) throws IOException;

    }
    
    
    /**
     * Values are written through toString, so any object is accepted and reads back as a String.
     */
    private static final class StringFieldDef extends FieldDef {
        
        protected StringFieldDef() {
            super();
        }
        
        public StringFieldDef(int fieldId, FieldDefKey key) {
            super(fieldId, key);
        }
        
        @Override()
        protected StringField createField() {
            return new StringField(key.name);
        }

        @Override()
        protected void write(DataOutputStream out, Object value) throws IOException {
            writeString(out, value.toString());
        }

        @Override()
        public Object read(DataInputStream in) throws IOException {
            return readString(in);
        }
    }
    
    
    private static final class IntegerFieldDef extends FieldDef {

        protected IntegerFieldDef() {
            super();
        }
        
        public IntegerFieldDef(int fieldId, FieldDefKey key) {
            super(fieldId, key);
        }
        
        @Override()
        protected IntegerField createField() {
            return new IntegerField(key.name);
        }

        @Override()
        protected void write(DataOutputStream out, Object value) throws IOException {
            // Only an Integer is accepted; a Long or other Number is not converted and throws
            // IllegalArgumentException.
            if (value instanceof Integer) {
                out.writeInt((Integer)value);
            } else {
                throw new IllegalArgumentException("Illegal Value for Integer Field: " + value);
            }
        }

        @Override()
        public Object read(DataInputStream in) throws IOException {
            // Four big-endian bytes, the format writeInt produces.
            return in.readInt();
        }
    }

    private static final class LongFieldDef extends FieldDef {

        protected LongFieldDef() {
            super();
        }
        
        public LongFieldDef(int fieldId, FieldDefKey key) {
            super(fieldId, key);
        }
        
        @Override()
        protected LongField createField() {
            return new LongField(key.name);
        }

        @Override()
        protected void write(DataOutputStream out, Object value) throws IOException {
            if (value instanceof Long) {
                out.writeLong((Long)value);
            } else {
                throw new IllegalArgumentException("Illegal Value for Long Field: " + value);
            }
        }

        @Override()
        public Object read(DataInputStream in) throws IOException {
            return in.readLong();
        }
    }

    private static final class FloatFieldDef extends FieldDef {

        protected FloatFieldDef() {
            super();
        }
        
        public FloatFieldDef(int fieldId, FieldDefKey key) {
            super(fieldId, key);
        }
        
        @Override()
        protected FloatField createField() {
            return new FloatField(key.name);
        }

        @Override()
        protected void write(DataOutputStream out, Object value) throws IOException {
            if (value instanceof Float) {
                out.writeFloat((Float)value);
            } else {
                throw new IllegalArgumentException("Illegal Value for Float Field: " + value);
            }
        }

        @Override()
        public Object read(DataInputStream in) throws IOException {
            return in.readFloat();
        }
    }

    private static final class DoubleFieldDef extends FieldDef {

        protected DoubleFieldDef() {
            super();
        }
        
        public DoubleFieldDef(int fieldId, FieldDefKey key) {
            super(fieldId, key);
        }
        
        @Override()
        protected DoubleField createField() {
            return new DoubleField(key.name);
        }

        @Override()
        protected void write(DataOutputStream out, Object value) throws IOException {
            if (value instanceof Double) {
                out.writeDouble((Double)value);
            } else {
                throw new IllegalArgumentException("Illegal Value for Double Field: " + value);
            }
        }

        @Override()
        public Object read(DataInputStream in) throws IOException {
            return in.readDouble();
        }
    }


    private static final class BooleanFieldDef extends FieldDef {

        protected BooleanFieldDef() {
            super();
        }
        
        public BooleanFieldDef(int fieldId, FieldDefKey key) {
            super(fieldId, key);
        }
        
        @Override()
        protected BooleanField createField() {
            return new BooleanField(key.name);
        }

        @Override()
        protected void write(DataOutputStream out, Object value) throws IOException {
            if (value instanceof Boolean) {
                if (((Boolean)value).booleanValue()) {
                    // Stored as one byte, 1 or 0.
                    out.writeByte(1);
                } else {
                    out.writeByte(0);
                }
            } else {
                throw new IllegalArgumentException("Illegal Value for Boolean Field: " + value);
            }
        }

        @Override()
        public Object read(DataInputStream in) throws IOException {
            // Any nonzero byte decodes as true.
            return in.readByte() == 0 ? Boolean.FALSE : Boolean.TRUE;
        }
    }

    
    private static final class DateFieldDef extends FieldDef {

        protected DateFieldDef() {
            super();
        }
        
        public DateFieldDef(int fieldId, FieldDefKey key) {
            super(fieldId, key);
        }
        
        @Override()
        protected DateField createField() {
            return new DateField(key.name);
        }

        @Override()
        protected void write(DataOutputStream out, Object value) throws IOException {
            if (value instanceof Date) {
                // Stored as milliseconds since the epoch from getTime and rebuilt with the
                // Date(long) constructor.
                out.writeLong(((Date)value).getTime());
            } else {
                throw new IllegalArgumentException("Illegal Value for Date Field: " + value);
            }
        }

        @Override()
        public Object read(DataInputStream in) throws IOException {
            return new Date(in.readLong());
        }
    }

    private static final class PointFieldDef extends FieldDef {

        protected PointFieldDef() {
            super();
        }
        
        public PointFieldDef(int fieldId, FieldDefKey key) {
            super(fieldId, key);
        }
        
        @Override()
        protected PointField createField() {
            return new PointField(key.name);
        }

        @Override()
        protected void write(DataOutputStream out, Object value) throws IOException {
            if (value instanceof Point) {
                Point p = (Point)value;
                // x then y as eight-byte doubles.
                out.writeDouble(p.getX());
                out.writeDouble(p.getY());
            } else {
                throw new IllegalArgumentException("Illegal Value for Point Field: " + value);
            }
        }

        @Override()
        public Object read(DataInputStream in) throws IOException {
            // Java evaluates arguments left to right, so the first double read is x and the second
            // y, matching write.
            return new Point(in.readDouble(), in.readDouble());
        }
    }

    
    private static final class ContentPointerFieldDef extends FieldDef {

        protected ContentPointerFieldDef() {
            super();
        }
        
        public ContentPointerFieldDef(int fieldId, FieldDefKey key) {
            super(fieldId, key);
        }
        
        @Override()
        protected ContentPointerField createField() {
            return new ContentPointerField(key.name);
        }

        @Override()
        protected void write(DataOutputStream out, Object value) throws IOException {
            // The byte-array test must stay first: ByteArrayContentPointer is a ContentPointer, as
            // readByteArray's return type shows, so testing ContentPointer first would send byte
            // arrays down the remote layout.
            if (value instanceof ByteArrayContentPointer) {
                out.writeByte(BYTE_ARRAY_CONTENT_POINTER);
                writeByteArray(out, (ByteArrayContentPointer)value);
            } else if (value instanceof ContentPointer) {
                out.writeByte(REMOTE_CONTENT_POINTER);
                writeContentPointer(out, (ContentPointer)value);
            } else {
                throw new IllegalArgumentException("Illegal Value for ContentPointer Field: " + value);
            }
        }

        @Override()
        public Object read(DataInputStream in) throws IOException {
            // A header other than the two known values throws IllegalStateException.
            byte header = in.readByte();
            switch (header) {
            case DocumentSerializer.REMOTE_CONTENT_POINTER:
                return readContentPointer(in);
            case DocumentSerializer.BYTE_ARRAY_CONTENT_POINTER:
                return readByteArray(in);
            default:
                throw new IllegalStateException("ContentPointer Type '" + header + "' Not Supported");
            }
        }
    }
    

    private static final class ObjectFieldDef extends FieldDef {

        protected ObjectFieldDef() {
            super();
        }
        
        public ObjectFieldDef(int fieldId, FieldDefKey key) {
            super(fieldId, key);
        }

        @Override()
        protected ObjectField createField() {
            return new ObjectField(key.name);
        }

        /**
         * Writes a tag byte then the payload; the instanceof chain picks the tag, and anything not
         * listed falls through to STRING_TYPE via toString, so it reads back as a String rather
         * than its original type.
         */
        @Override()
        protected void write(DataOutputStream out, Object value) throws IOException {
            if (value instanceof Integer) {
                out.writeByte(INTEGER_TYPE);
                out.writeInt((Integer)value);
            } else if (value instanceof Long) {
                out.writeByte(LONG_TYPE);
                out.writeLong((Long)value);
            } else if (value instanceof Float) {
                out.writeByte(FLOAT_TYPE);
                out.writeFloat((Float)value);
            } else if (value instanceof Double) {
                out.writeByte(DOUBLE_TYPE);
                out.writeDouble((Double)value);
            } else if (value instanceof Boolean) {
                if (((Boolean)value).booleanValue()) {
                    out.writeByte(TRUE_TYPE);
                } else {
                    out.writeByte(FALSE_TYPE);
                }
            } else if (value instanceof Point) {
                out.writeByte(POINT_TYPE);
                out.writeDouble(((Point)value).getX());
                out.writeDouble(((Point)value).getY());
            } else if (value instanceof Date) {
                out.writeByte(DATE_TYPE);
                out.writeLong(((Date)value).getTime());
            } else if (value instanceof Polygon) {
                out.writeByte(POLYGON_TYPE);
                DocumentSerializer.writePolygon(out, (Polygon)value);
            } else if (value instanceof Circle) {
                out.writeByte(CIRCLE_TYPE);
                DocumentSerializer.writeCircle(out, (Circle)value);
            } else if (value instanceof Ellipse) {
                out.writeByte(ELLIPSE_TYPE);
                DocumentSerializer.writeEllipse(out, (Ellipse)value);
            } else if (value instanceof Rectangle) {
                out.writeByte(RECTANGLE_TYPE);
                DocumentSerializer.writeRectangle(out, (Rectangle)value);
            } else if (value instanceof BigInteger) {
                // Big numbers travel as their decimal text and are rebuilt in read by the matching
                // String constructors.
                out.writeByte(BIG_INTEGER_TYPE);
                DocumentSerializer.writeString(out, value.toString());
            } else if (value instanceof BigDecimal) {
                out.writeByte(BIG_DECIMAL_TYPE);
                DocumentSerializer.writeString(out, value.toString());
            } else {
                out.writeByte(STRING_TYPE);
                DocumentSerializer.writeString(out, value.toString());
            }
        }

        @Override()
        protected Object read(DataInputStream in) throws IOException {
            // Dispatches on the tag written by write; an unknown tag throws IllegalStateException
            // rather than IOException.
            byte header = in.readByte();
            switch (header) {
            case DocumentSerializer.INTEGER_TYPE:
                return in.readInt();
            case DocumentSerializer.LONG_TYPE:
                return in.readLong();
            case DocumentSerializer.FLOAT_TYPE:
                return in.readFloat();
            case DocumentSerializer.DOUBLE_TYPE:
                return in.readDouble();
            case DocumentSerializer.TRUE_TYPE:
                return Boolean.TRUE;
            case DocumentSerializer.FALSE_TYPE:
                return Boolean.FALSE;
            case DocumentSerializer.POINT_TYPE:
                return new Point(in.readDouble(), in.readDouble());
            case DocumentSerializer.DATE_TYPE:
                return new Date(in.readLong());
            case DocumentSerializer.CIRCLE_TYPE: 
                return DocumentSerializer.readCircle(in);
            case DocumentSerializer.ELLIPSE_TYPE:
                return DocumentSerializer.readEllipse(in);
            case DocumentSerializer.RECTANGLE_TYPE:
                return DocumentSerializer.readRectangle(in);
            case DocumentSerializer.POLYGON_TYPE:
                return DocumentSerializer.readPolygon(in);
            case DocumentSerializer.STRING_TYPE:
                return DocumentSerializer.readString(in);
            case DocumentSerializer.BIG_DECIMAL_TYPE:
                // BigDecimal.toString output, including its exponent form, is accepted by the
                // BigDecimal(String) constructor, so the value round-trips.
                return new BigDecimal(DocumentSerializer.readString(in));
            case DocumentSerializer.BIG_INTEGER_TYPE:
                return new BigInteger(DocumentSerializer.readString(in));              
            default:
                throw new IllegalStateException("Object Type '" + header + "' Not Supported");
            }
        }
    }
}
