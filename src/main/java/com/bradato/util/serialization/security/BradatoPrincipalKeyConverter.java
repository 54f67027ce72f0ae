package com.bradato.util.serialization.security;

import com.bradato.model.security.BradatoPrincipalKey;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * This class implements the XStream Converter inferface for BradatoPrincipalKey such that
 * it will convert them to and from XML.
 *
 * 
 */
public class BradatoPrincipalKeyConverter extends AbstractConverter {

  /** The xml node name of the enclosing node used for this class when marshalling based on its type */
  public static final String BRADATO_PRINCIPAL_KEY = "BradatoPrincipalKey";
  /**
   * Name of the node marshalPrincipalKey writes; unmarshalPrincipalKey accepts either this node or
   * the BRADATO_PRINCIPAL_KEY wrapper.
   */
  public static final String PRINCIPALKEY = "principalkey";

  /** A string constant describing the value of the realm-id property */
  public static final String REALM_ID = "realm-id";

  /** A string constant describing the value of the principal-id property */
  public static final String PRINCIPAL_ID = "principal-id";

  /**
   * Constructs a new converter that can parse and serialize {@link BradatoPrincipalKey}
   * objects
   */
  public BradatoPrincipalKeyConverter() {
    super();
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer,
      MarshallingContext context) {
    
    BradatoPrincipalKey principalKey = (BradatoPrincipalKey)source;
    marshalPrincipalKey(writer, principalKey);
  }
  

  /**
   * Writes a single principalkey node with no children. A null realm or principal id leaves its
   * attribute out.
   */
  public static void marshalPrincipalKey(HierarchicalStreamWriter writer, BradatoPrincipalKey principalKey) {
    // Enclose bradato principalkey in a XML node for the object, hence the enclosing node
    writer.startNode(PRINCIPALKEY);
    addAttribute(writer, REALM_ID, principalKey.getRealmId());
    addAttribute(writer, PRINCIPAL_ID, principalKey.getPrincipalId());
    writer.endNode();
  }
  
  @Override
  public BradatoPrincipalKey unmarshal(HierarchicalStreamReader reader,
      UnmarshallingContext context) {
    return unmarshalPrincipalKey(reader);
  }
  
  /**
   * For the wrapper node it steps into the first child unchecked and back up afterwards, leaving
   * the caller at the same depth. Any other node name throws.
   */
  public static BradatoPrincipalKey unmarshalPrincipalKey(HierarchicalStreamReader reader) {
    // If the current node is neither BradatoPrincipalKey nor principalkey, throw an exception
    String nodeName = reader.getNodeName();
    boolean goUp = false;

    if (BRADATO_PRINCIPAL_KEY.equals(nodeName)) {
      // move down and use the remainder of the method to finish.
      reader.moveDown();
      goUp = true;
    }
    else if (! PRINCIPALKEY.equals(nodeName)) {
      throw new IllegalStateException("Unable to unmarshal principalkey: expected " + BRADATO_PRINCIPAL_KEY + " or " + PRINCIPALKEY + ".");
    }
    
    BradatoPrincipalKey principalKey = doUnmarshalPrincipalKey(reader);
    if (goUp) {
      reader.moveUp();
    }
    return principalKey;
  }

  /**
   * Does the actual parsing of the principalkey element.
   * @param reader to read from
   * @return the extracted object
   */
  protected static BradatoPrincipalKey doUnmarshalPrincipalKey(HierarchicalStreamReader reader) {
    // Missing attributes give null fields in the key.
    String realmId = getAttribute(reader, REALM_ID, (String)null);
    String principalId = getAttribute(reader, PRINCIPAL_ID, (String)null);

    return new BradatoPrincipalKey(realmId, principalId);
  }

  @Override
  public boolean canConvert(Class type) {
    // Exact class match; subclasses are not handled.
    return BradatoPrincipalKey.class.equals(type);
  }

}
