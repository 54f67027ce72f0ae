/*
 * Writes an ACL as an acl element holding acl-entries, with one acl-entry per entry carrying its
 * negative flag, its principal and a permissions list, and reads that shape back. Reading accepts
 * a BradatoAcl wrapper or a bare acl element. It pairs each moveDown with a moveUp so the reader
 * ends where it began, and skips elements it does not know. The static fromXml and toXml methods
 * run the converter over Dom4J elements without an XStream context.
 */
package com.bradato.util.serialization.security;

import com.bradato.model.security.BradatoAcl;
import com.bradato.model.security.BradatoAclEntry;
import com.bradato.model.security.BradatoPermission;
import com.bradato.model.security.BradatoPrincipal;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.Dom4JReader;
import com.thoughtworks.xstream.io.xml.Dom4JWriter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Converts ACL objects to and from XML.
 *
 */
public class BradatoAclConverter extends AbstractConverter {
    
    /**
     * Name of the optional outer element that unmarshal steps into before it reads the acl
     * element.
     */
    public static final String BRADATO_ACL = "BradatoAcl";
    private static final String ACL = "acl";
    private static final String ACL_NAME = "name";
    private static final String ACL_ENTRIES = "acl-entries";
    private static final String ACL_ENTRY = "acl-entry";
    private static final String PERM_TYPE = "perm-type";
    private static final String PERMISSION = "permission";
    private static final String PERMISSIONS = "permissions";
    private static final String PRINCIPAL = "principal";
    private static final String IS_NEGATIVE = "is-negative";
    
    
    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        BradatoAcl acl = (BradatoAcl)source;
        writer.startNode(ACL);
        addAttribute(writer, ACL_NAME, acl.getName());
        writer.startNode(ACL_ENTRIES);
        for (BradatoAclEntry entry : acl) {
            BradatoPrincipal prin = entry.getBradatoPrincipal();
            List<BradatoPermission> perms = entry.getPermissions();
            boolean isNeg = entry.isNegative();
            writer.startNode(ACL_ENTRY);
            // is-negative is written on every entry; on read, a missing one falls back to false.
            addAttribute(writer, IS_NEGATIVE, isNeg);
            // The principal is written between the flag and the permissions list;
            // unmarshalAclEntry reads it back from a child named principal through the same
            // converter.
            BradatoPrincipalConverter.marshalPrincipal(writer, prin);

            writer.startNode(PERMISSIONS);
            for (BradatoPermission perm: perms) {
                writer.startNode(PERMISSION);
                addAttribute(writer, PERM_TYPE, perm.getPermissionType());
                writer.endNode();
            }
            // These close permissions and then acl-entry, matching the two startNode calls for
            // this entry; a missing one would nest later entries inside it.
            writer.endNode();
            writer.endNode();
        }
        writer.endNode();     // ACL_ENTRIES
        writer.endNode();     // ACL
    }

    @Override
    public BradatoAcl unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // Accepts either an BradatoAcl wrapper element or a bare acl element. Any other name fails
        // fast rather than producing an empty ACL.
        String nodeName = reader.getNodeName();
        boolean goUp = false;
        if (BRADATO_ACL.equals(nodeName)) {
            reader.moveDown(); // Move to acl node
            goUp = true;
        } else if (!ACL.equals(nodeName)) {
            throw new IllegalStateException("Unable to unmarshal ACL: expected " + BRADATO_ACL + " or " + ACL + ".");
        }

        // We're on the acl node: save the name and examine the entries
        String aclName = reader.getAttribute(ACL_NAME);
        BradatoAcl acl = new BradatoAcl(aclName);
        // Entries from every acl-entries child are collected here in document order and added to
        // the ACL in one call after the loop.
        List<BradatoAclEntry> entries = new ArrayList<BradatoAclEntry>();
        
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String node = reader.getNodeName();
            if (node.equals(ACL_ENTRIES)) {
                unmarshalAclEntries(reader, entries);
            }
            reader.moveUp();
        }
        acl.addEntries(entries);
        
        // Steps back out of the wrapper only if one was entered, leaving the reader on the node it
        // started on.
        if (goUp) {
            reader.moveUp();
        }
        return acl;
    }
 
    /**
     * Reads each acl-entry child into the given list and skips other children; every moveDown is
     * matched by a moveUp so the loop keeps its place.
     */
    private void unmarshalAclEntries(HierarchicalStreamReader reader, List<BradatoAclEntry> entries) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String name = reader.getNodeName();
            if (ACL_ENTRY.equals(name)) {
                unmarshalAclEntry(reader, entries);
            }
            reader.moveUp();
        }
    }
    
    /**
     * Builds one entry from an acl-entry element. Principal and permissions children may come in
     * any order, others are ignored, and the entry is appended even with no principal or
     * permissions.
     */
    private void unmarshalAclEntry(HierarchicalStreamReader reader, List<BradatoAclEntry> entries) {
        BradatoAclEntry entry = new BradatoAclEntry();
        boolean isNeg = getAttribute(reader, IS_NEGATIVE, false);
        if (isNeg) {
            entry.setNegativePermissions();
        }
        
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String node = reader.getNodeName();
            if (PRINCIPAL.equals(node)) {
                entry.setPrincipal(BradatoPrincipalConverter.unmarshalPrincipal(reader));
            } else if (PERMISSIONS.equals(node)) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    node = reader.getNodeName();
                    // Every child of permissions is read whatever its name. A missing or empty
                    // perm-type yields no permission, so a bare permission element is dropped
                    // instead of becoming an empty type.
                    String permType = getAttribute(reader, PERM_TYPE, "");
                    if (StringUtils.isNotEmpty(permType)) {
                        entry.addPermission(new BradatoPermission(permType));
                    }
                    reader.moveUp();
                }
            }
            reader.moveUp();
        }
        entries.add(entry);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean canConvert(Class type) {
        return BradatoAcl.class.equals(type);
    }
    
    /**
     * Parses an ACL from the given Dom4J Element.
     * 
     * @param aclEl The root XML ACL element.
     * @return The parsed BradatoAcl.
     */
    public static BradatoAcl fromXml(Element aclEl) {
        // Since unmarshal checks the element name itself, aclEl may be either the BradatoAcl
        // wrapper or the acl element; the null context is never read.
        return new BradatoAclConverter().unmarshal(new Dom4JReader(aclEl), null);
    }
    
    /**
     * Serializes the ACL to the given Dom4J Element.
     * 
     * @param acl The object to serialize.
     * @param parentEl The parent XML element.
     */
    public static void toXml(BradatoAcl acl, Element parentEl) {
        Dom4JWriter writer = new Dom4JWriter(parentEl);
        // The acl element is written directly under parentEl, with no BradatoAcl wrapper. A null
        // context is passed, and marshal never reads it.
        new BradatoAclConverter().marshal(acl, writer, null);
    }
}
