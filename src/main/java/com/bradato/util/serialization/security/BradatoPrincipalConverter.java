package com.bradato.util.serialization.security;

import com.bradato.model.BaseTypesMap;
import com.bradato.model.security.BradatoGroupMembership;
import com.bradato.model.security.BradatoPrincipal;
import com.bradato.model.security.BradatoPrincipalAlias;
import com.bradato.model.security.BradatoPrincipalKey;
import com.bradato.model.security.SecurityUtils;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;

/**
 * This class implements the XStream Converter inferface for Principal such that
 * it will convert them to and from XML.
 *
 * 
 */
public class BradatoPrincipalConverter extends AbstractConverter {

  /** The xml node name of the enclosing node used for this class when marshalling based on its type */
  public static final String BRADATO_PRINCIPAL = "BradatoPrincipal";
  /**
   * Name of the node marshalPrincipal writes; unmarshalPrincipal accepts either this node or the
   * BRADATO_PRINCIPAL wrapper around it.
   */
  public static final String PRINCIPAL = "principal";

  /** A string constant describing the value of the realm-id property */
  public static final String REALM_ID = "realm-id";

  /** A string constant describing the value of the principal-id property */
  public static final String PRINCIPAL_ID = "principal-id";

  /**
   * Legacy name for principal-id. It is still accepted when reading if principal-id is absent;
   * only principal-id is written out.
   */
  public static final String PRINCIPAL_ID_DATA = "principal-id-data";

  /** A string constant describing the value of the principal-name property */
  public static final String PRINCIPAL_NAME = "principal-name";

  /** A string constant describing the value of the principal-type property */
  public static final String PRINCIPAL_TYPE = "principal-type";

  /** A string constant describing the value of the correlation-id property */
  public static final String CORRELATION_ID = "correlation-id";

  /** A string constant describing the XML element name that wraps BradatoPrincipal associations */
  public static final String ASSOCIATIONS = "associations";

  /** A string constant describing the XML element name that wraps an BradatoPrincipal association */
  public static final String ASSOCIATION = "association";

  /** A string constant describing the XML element name that wraps an BradatoPrincipal alias */
  public static final String ALIAS = "alias";

  /** A string constant describing the stream node for the subject (a.k.a left side) principal of an association */
  public static final String SUBJECT = "subject";

  /** A string constant describing the stream node for the predicate property of an association */
  public static final String PREDICATE = "predicate";

  /** A string constant describing the stream node for the object (a.k.a right side) principal of an association */
  public static final String OBJECT = "object";

  /** A string constant describing the value of the properties property of BradatoPrincipal */
  public static final String PROPERTIES = "properties";

  /** A string constant describing the value of the property property of BradatoPrincipal */
  public static final String PROPERTY = "property";

  /** A string constant describing the value of the property key property of BradatoPrincipal */
  public static final String PROPERTY_KEY = "key";

  /** A string constant describing the value of the property value property of BradatoPrincipal */
  public static final String PROPERTY_VALUE = "value";


  /**
   * Constructs a new converter that can parse and serialize {@link BradatoPrincipal}
   * objects
   */
  public BradatoPrincipalConverter() {
    super();
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer,
      MarshallingContext context) {
    
    // XStream only hands this converter objects for which canConvert returned true, so the cast
    // holds for exact BradatoPrincipal instances.
    BradatoPrincipal principal = (BradatoPrincipal)source;
    marshalPrincipal(writer, principal);
  }
  

  /**
   * Writes one principal node with its scalar fields as attributes. An associations child and a
   * properties child are written only when non-empty. Example shape: principal(realm-id,
   * principal-id, ...) > associations > association > subject/predicate/object.
   */
  public static void marshalPrincipal(HierarchicalStreamWriter writer, BradatoPrincipal principal) {
    // Enclose bradato principal in a XML node for the object, hence the enclosing node
    writer.startNode(PRINCIPAL);
    // All attributes must be added before the first child node is started, so the associations and
    // properties blocks have to stay below this group.
    addAttribute(writer, REALM_ID, principal.getRealmId());
    // When the id is null the attribute is left out; the reader then tries principal-id-data and
    // otherwise keeps the id null.
    if (principal.getPrincipalId() != null)
      addAttribute(writer, PRINCIPAL_ID, principal.getPrincipalId());
    addAttribute(writer, PRINCIPAL_NAME, principal.getName());
    addAttribute(writer, PRINCIPAL_TYPE, principal.getPrincipalType());
    addAttribute(writer, CORRELATION_ID, principal.getCorrelationId());
    
    Set<BradatoGroupMembership> associations = principal.getGroupMemberships();
    // An empty set writes no associations node; the reader treats a missing node as no
    // memberships.
    if (! associations.isEmpty()) {
      writer.startNode(ASSOCIATIONS);
      for (BradatoGroupMembership assoc : associations) {
        // Only the node name records alias versus plain membership; unmarshalAssociations rebuilds
        // the subclass from it. Test for the subclass before the general type.
        if (assoc instanceof BradatoPrincipalAlias)
          writer.startNode(ALIAS);
        else
          writer.startNode(ASSOCIATION);
        writer.startNode(SUBJECT);
        addAttribute(writer, REALM_ID, assoc.getPrincipalKey().getRealmId());
        addAttribute(writer, PRINCIPAL_ID, assoc.getPrincipalKey().getPrincipalId());
        writer.endNode();
        
        writer.startNode(PREDICATE);
        // The reader drops any association whose predicate is not exactly this string, so both
        // sides must use the same literal.
        writer.setValue("is-member-of");
        writer.endNode();
        
        writer.startNode(OBJECT);
        addAttribute(writer, REALM_ID, assoc.getGroupKey().getRealmId());
        addAttribute(writer, PRINCIPAL_ID, assoc.getGroupKey().getPrincipalId());
        writer.endNode();
        
        // Closes the alias or association node opened above.
        writer.endNode();
      }
      
      writer.endNode();
    }
    
    BaseTypesMap<String, Object> properties = principal.getProperties();
    if (! properties.isEmpty()) {
      writer.startNode(PROPERTIES);
      
      for (Map.Entry<String, Object> entry : properties.entrySet()) {
        String key = entry.getKey();
        Object value =  entry.getValue();
        
        // This check runs before the property node is opened. A non-string value throws with the
        // writer left partway through the principal node.
        if (value != null && ! (value instanceof String)) {
          // properties must all be string-valued
          throw new IllegalStateException("Unable to unmarshal principal because a non-string value was found for property " + key);
        }
        
        writer.startNode(PROPERTY);
        
        addAttribute(writer, PROPERTY_KEY, key);
        // A null value is written as a property with no value attribute and is read back as null.
        if (value != null)
          addAttribute(writer, PROPERTY_VALUE, value);
        
        writer.endNode();
      }
      
      writer.endNode();
    }

    // Closes the principal node opened at the top of the method.
    writer.endNode();

  }
  
  @Override
  public BradatoPrincipal unmarshal(HierarchicalStreamReader reader,
      UnmarshallingContext context) {
    return unmarshalPrincipal(reader);
  }
  
  /**
   * The reader must be on either the wrapper node or the principal node. For the wrapper it steps
   * into the first child without checking that child's name, then steps back up, so the caller's
   * reader ends at the same depth. Any other node name throws.
   */
  public static BradatoPrincipal unmarshalPrincipal(HierarchicalStreamReader reader) {
    // If the current node is neither BradatoPrincipal nor principal, throw an exception
    String nodeName = reader.getNodeName();
    boolean goUp = false;

    if (BRADATO_PRINCIPAL.equals(nodeName)) {
      // move down and use the remainder of the method to finish.
      reader.moveDown();
      goUp = true;
    }
    else if (! PRINCIPAL.equals(nodeName)) {
      throw new IllegalStateException("Unable to unmarshal principal: expected " + BRADATO_PRINCIPAL + " or " + PRINCIPAL + ".");
    }
    
    BradatoPrincipal principal = doUnmarshalPrincipal(reader);
    if (goUp) {
      reader.moveUp();
    }
    return principal;
  }

  /**
   * Does the actual parsing of the principal element.
   * @param reader to read from
   * @return the extracted object
   */
  protected static BradatoPrincipal doUnmarshalPrincipal(HierarchicalStreamReader reader) {
    // Attributes belong to the current node, so they are read before any moveDown into children.
    String realmId = getAttribute(reader, REALM_ID, (String)null);
    String principalId = getAttribute(reader, PRINCIPAL_ID, (String)null);

    if (principalId == null) {
      // Fall back to the legacy "principal-id-data" attribute
      String principalIdData = getAttribute(reader, PRINCIPAL_ID_DATA, (String)null);
      
      // An empty or missing legacy value leaves principalId null.
      if (StringUtils.isNotEmpty(principalIdData)) {
        // The anonymous principal is stored as "Anonymous" in the legacy attribute
        if ("Anonymous".equals(principalIdData)) {
          principalId = "Anonymous";
        } else {
          // the legacy attribute holds the raw SID bytes hex-encoded, so convert back to the string form
          try {
            // Each pair of hex digits becomes one byte, e.g. "0A1B" gives {0x0A, 0x1B}. Odd length
            // or non-hex characters raise DecoderException, which is rethrown as
            // IllegalArgumentException.
            byte[] bytes = Hex.decodeHex(principalIdData.toCharArray());
            principalId = SecurityUtils.getSidString(bytes);
          } catch (DecoderException e) {
            throw new IllegalArgumentException("Error trying to decode SID: " + principalIdData, e);
          }
        }
      }
    }
    
    String principalName = getAttribute(reader, PRINCIPAL_NAME, (String)null);
    // A missing type defaults to UNKNOWN's string form before fromExternal converts it.
    String principalType = getAttribute(reader, PRINCIPAL_TYPE, BradatoPrincipal.PrincipalType.UNKNOWN.toString());
    String correlationId = getAttribute(reader, CORRELATION_ID, (String)null);
    
    BradatoPrincipal principal = new BradatoPrincipal(realmId, principalId, principalName, BradatoPrincipal.PrincipalType.fromExternal(principalType));
    principal.setCorrelationId(correlationId);
    
    // Unrecognised child nodes are skipped. Every moveDown is paired with a moveUp so the reader
    // returns to the principal node. Repeated associations or properties nodes add to the same
    // principal.
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      
      String node = reader.getNodeName();
      if (node.equals(ASSOCIATIONS))
        unmarshalAssociations(reader, principal);
      else if (node.equals(PROPERTIES))
        unmarshalProperties(reader, principal);
      
      reader.moveUp();
    }

    return principal;
  }
  
  /**
   * Unmarshal the BradatoPrincipal object's associations
   * @param reader
   * @param principal
   */
  protected static void unmarshalAssociations(HierarchicalStreamReader reader, BradatoPrincipal principal) {
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      
      // Children other than association or alias are skipped.
      if (ASSOCIATION.equals(reader.getNodeName()) || ALIAS.equals(reader.getNodeName())) {
        
        BradatoPrincipalKey subjectKey = null;
        String predicate = null;
        BradatoPrincipalKey objectKey = null;
        
        // subject, predicate and object may come in any order. A missing subject or object leaves
        // that key null, and it is still passed on if the predicate matches.
        while (reader.hasMoreChildren()) {
          reader.moveDown();
          
          if (SUBJECT.equals(reader.getNodeName())) {
            String realmId = getAttribute(reader, REALM_ID, (String)null);
            String principalId = getAttribute(reader, PRINCIPAL_ID, (String)null);
            subjectKey = new BradatoPrincipalKey(realmId, principalId);
            
          }
          else if (PREDICATE.equals(reader.getNodeName())) {
            predicate = reader.getValue();
            
          }
          else if (OBJECT.equals(reader.getNodeName())) {
            String realmId = getAttribute(reader, REALM_ID, (String)null);
            String principalId = getAttribute(reader, PRINCIPAL_ID, (String)null);
            objectKey = new BradatoPrincipalKey(realmId, principalId);
          
          }
          
          reader.moveUp();
        }

        // The inner loop has moved back up, so getNodeName here again names the association or
        // alias node.
        if ("is-member-of".equals(predicate)) {
          if (ALIAS.equals(reader.getNodeName())) {
            principal.addGroupMembership(new BradatoPrincipalAlias(subjectKey, objectKey));
          }
          else {
            principal.addGroupMembership(new BradatoGroupMembership(subjectKey, objectKey));
          }
        }
      }
      reader.moveUp();
    }
  }

  
  /**
   * Unmarshal the BradatoPrincipal object's properties
   * @param reader
   * @param principal
   */
  protected static void unmarshalProperties(HierarchicalStreamReader reader, BradatoPrincipal principal) {
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      
      if (PROPERTY.equals(reader.getNodeName())) {
        // A missing key or value attribute is passed to setProperty as null.
        String key = getAttribute(reader, PROPERTY_KEY, (String)null);
        String value = getAttribute(reader, PROPERTY_VALUE, (String)null);
        
        principal.setProperty(key, value);
      }
      reader.moveUp();
    }
  }


  @SuppressWarnings({ "rawtypes" })
  @Override
  public boolean canConvert(Class type) {
    // Exact class match, so subclasses of BradatoPrincipal are not handled by this converter.
    return BradatoPrincipal.class.equals(type);
  }

}
