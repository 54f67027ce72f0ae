/*
 * Writes a group membership as a groupmembership element with a principal child and a group child,
 * each wrapping a key written by BradatoPrincipalKeyConverter, and reads that shape back. The
 * static methods let other code handle memberships without an XStream context, and the instance
 * methods only delegate to them. Reading accepts an optional BradatoGroupMembership wrapper and
 * fails unless both keys are found.
 */
package com.bradato.util.serialization.security;

import com.bradato.model.security.BradatoGroupMembership;
import com.bradato.model.security.BradatoPrincipalKey;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class BradatoGroupMembershipConverter extends AbstractConverter {

    /**
     * Name of the optional outer element that unmarshalGroupMembership steps into before reading.
     */
    public static final String BRADATO_GROUP_MEMBERSHIP = "BradatoGroupMembership";
    
    private static final String GROUPMEMBERSHIP = "groupmembership";
    private static final String PRINCIPAL = "principal";
    private static final String GROUP = "group";
    
    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        marshalGroupMembership(writer, (BradatoGroupMembership)source);
    }
    
    /**
     * Each startNode is matched by an endNode, so the writer is back at its starting depth when
     * this returns.
     */
    public static void marshalGroupMembership(HierarchicalStreamWriter writer, BradatoGroupMembership membership) {
        writer.startNode(GROUPMEMBERSHIP);
        writer.startNode(PRINCIPAL);
        BradatoPrincipalKeyConverter.marshalPrincipalKey(writer, membership.getPrincipalKey());
        writer.endNode();
        writer.startNode(GROUP);
        BradatoPrincipalKeyConverter.marshalPrincipalKey(writer, membership.getGroupKey());
        writer.endNode();
        writer.endNode();
    }

    @Override
    public BradatoGroupMembership unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        return unmarshalGroupMembership(reader);
    }
    
    /**
     * Accepts either the wrapper or the groupmembership node itself, and any other name throws.
     * After the wrapper is entered, the reader is moved back up so the caller's position is kept.
     */
    public static BradatoGroupMembership unmarshalGroupMembership(HierarchicalStreamReader reader) {
        // We may be on an BradatoGroupMembership or a groupmembership node
        String nodeName = reader.getNodeName();
        boolean goUp = false;
        if (BRADATO_GROUP_MEMBERSHIP.equals(nodeName)) {
            reader.moveDown(); // Move to the child node
            goUp = true;
        } else if (!GROUPMEMBERSHIP.equals(nodeName)) {
            throw new IllegalStateException("Unable to unmarshal principal: expected " + BRADATO_GROUP_MEMBERSHIP
                + " or " + GROUPMEMBERSHIP);
        }
        
        BradatoGroupMembership membership = doUnmarshalGroupMembership(reader);
        if (goUp) {
            reader.moveUp();
        }
        return membership;
    }
    
    /**
     * Expects the reader on a groupmembership element. Inside principal and group it steps down
     * once more, to the first child, where the key was written, and reads it there; other children
     * are skipped, and a repeated principal or group replaces the earlier one.
     */
    protected static BradatoGroupMembership doUnmarshalGroupMembership(HierarchicalStreamReader reader) {
        BradatoPrincipalKey principal = null;
        BradatoPrincipalKey group = null;
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if (PRINCIPAL.equals(reader.getNodeName())) {
                reader.moveDown();
                principal = BradatoPrincipalKeyConverter.doUnmarshalPrincipalKey(reader);
                reader.moveUp();
            } else if (GROUP.equals(reader.getNodeName())) {
                reader.moveDown();
                group = BradatoPrincipalKeyConverter.doUnmarshalPrincipalKey(reader);
                reader.moveUp();
            }
            reader.moveUp();
        }
        
        // Both keys are required; a membership missing either one throws instead of returning a
        // half-filled object.
        if (principal != null && group != null) {
            return new BradatoGroupMembership(principal, group);
        } else {
            throw new IllegalStateException("Unable to unmarshal group membership: expected principal and group");
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean canConvert(Class type) {
        return BradatoGroupMembership.class.equals(type);
    }

}
