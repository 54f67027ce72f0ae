/*
 * Serializes an access-control query as four optional string attributes, then boost and parameters
 * through the base class, then up to three wrapped subqueries and a list of zone names as child
 * elements. Unmarshal reverses this by dispatching on each child's element name. Settings that
 * were null on write are absent from the XML, and getAttribute returns null for them, so they read
 * back as null.
 */
package com.bradato.util.serialization.query;

import com.bradato.model.query.AccessControlQuery;
import com.bradato.model.query.Query;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * A converter for a AccessControlQuery object.
 * <pre>
 * &lt;accessControlQuery on="acls" deny="REVOKE" allow="ACLS"&gt;
 *   &lt;query query="frog" /&gt;
 *   &lt;acls string="acl.*" /&gt;
 *   &lt;principal string="user.*" /&gt;
 * &lt;/accessControlQuery&gt;
 * </pre>
 */
public class AccessControlQueryConverter extends AbstractQueryConverter {

  /**
   * Public constant naming the root element shown in the class example; it is not read within this
   * class.
   */
  public static final String ALIAS = "accessControlQuery";


  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class clazz) {
    return AccessControlQuery.class.equals(clazz);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {

    AccessControlQuery acq = (AccessControlQuery) source;
    String allow = acq.getAllowExpression();
    String deny = acq.getDenyExpression();
    String on = acq.getAclKey();
    String anonymousAcl = acq.getAnonymousAcl();

    // All attributes are added before any child node is started, because the writer attaches
    // attributes to the node currently open; a null value is skipped rather than written.
    if(on != null) {
      writer.addAttribute("on", on);
    }
    if(allow != null) {
      writer.addAttribute("allow", allow);
    }
    if(deny != null) {
      writer.addAttribute("deny", deny);
    }
    if(anonymousAcl != null) {
      writer.addAttribute("anonymousAcl", anonymousAcl);
    }

    marshalBoost(acq, writer);
    marshalParameters(acq, writer, context);

    Query q = acq.getQuery();
    if(q != null) {
      // Each subquery sits inside a fixed wrapper element, query, acls or principal, so unmarshal
      // can tell which slot it fills.
      writer.startNode("query");
      marshalNode(q, writer, context, mapper);
      writer.endNode();
    }

    q = acq.getAclQuery();
    if(q != null) {
      writer.startNode("acls");
      marshalNode(q, writer, context, mapper);
      writer.endNode();
    }

    q = acq.getPrincipalQuery();
    if(q != null) {
      writer.startNode("principal");
      marshalNode(q, writer, context, mapper);
      writer.endNode();
    }

    List<String> unsecuredZones = acq.getUnsecuredZones();
    // A null list writes nothing, but an empty list writes an empty unsecuredZones element, which
    // unmarshal reads back as an empty list rather than leaving the field unset.
    if (unsecuredZones != null) {
      writer.startNode("unsecuredZones");

      for (String zone : unsecuredZones) {
        writer.startNode("zone");
        writer.setValue(zone);
        writer.endNode();
      }

      writer.endNode();
    }

  }

  @Override
  public AccessControlQuery unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {

    AccessControlQuery acq = new AccessControlQuery();
    acq.setAclKey(reader.getAttribute("on"));
    acq.setAllowExpression(reader.getAttribute("allow"));
    acq.setDenyExpression(reader.getAttribute("deny"));
    acq.setAnonymousAcl(reader.getAttribute("anonymousAcl"));

    unmarshalBoost(acq, reader);

    while(reader.hasMoreChildren()) {
      reader.moveDown();
      String name = reader.getNodeName();
      if(name.equals("parameter")) {
        unmarshalParameter(acq, reader, context);
      } else if(name.equals("query")) {
        // The extra moveDown steps from the wrapper into the query element inside it. Only that
        // first child is read, and the matching moveUp returns to the wrapper before the loop's
        // own moveUp leaves it.
        reader.moveDown();
        acq.setQuery(unmarshalNode(acq, reader, context, mapper));
        reader.moveUp();
      } else if(name.equals("acls")) {
        reader.moveDown();
        acq.setAclQuery(unmarshalNode(acq, reader, context, mapper));
        reader.moveUp();
      } else if(name.equals("principal")) {
        reader.moveDown();
        acq.setPrincipalQuery(unmarshalNode(acq, reader, context, mapper));
        reader.moveUp();
      } else if(name.equalsIgnoreCase("unsecuredZones")) {

        List<String> zones = new ArrayList<>();

        while (reader.hasMoreChildren()) {
          reader.moveDown();
          zones.add(reader.getValue());
          reader.moveUp();
        }

        acq.setUnsecuredZones(zones);
      }

      // Children with unrecognised names are skipped without error; this moveUp pairs with the
      // moveDown at the top of the loop.
      reader.moveUp();
    }

    return acq;
  }

}
