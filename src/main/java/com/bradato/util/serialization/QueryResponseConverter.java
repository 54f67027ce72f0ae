/*
 * Converts QueryResponse objects to and from an XStream hierarchical stream. marshal writes the
 * timing and row-count attributes first and then the shared message content. After that it writes
 * the feedback, placements, documents, facets, cluster and queryRequest child elements in that
 * order. unmarshal reads the attributes and the shared message content, then walks the children by
 * element name, so their order in the stream does not matter and unrecognised elements are
 * skipped. The totalRows attribute is not stored on the response itself; it is copied onto the
 * document list as its numberFound.
 */
package com.bradato.util.serialization;

import com.bradato.messages.QueryRequest;
import com.bradato.messages.QueryResponse;
import com.bradato.model.document.ResponseDocumentList;
import com.bradato.model.request.Cluster;
import com.bradato.model.request.FacetResponse;
import com.bradato.model.request.QueryFeedback;
import com.bradato.model.request.QueryPlacement;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;

public class QueryResponseConverter extends AbstractPlatformMessageConverter {

  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
    return QueryResponse.class.equals(clazz);
  }

  @Override
  public void marshal(Object value, HierarchicalStreamWriter writer,
          MarshallingContext context) {
    QueryResponse resp = (QueryResponse) value;
    // Attributes must be added before marshalMessage or any startNode, because an element's
    // attributes can only be written while no child has been opened.
    addAttribute(writer, "time", resp.getSearchTime());
    addAttribute(writer, "workflowTime", resp.getWorkflowTime());
    addAttribute(writer, "totalRows", resp.getTotalRows());
    marshalMessage(resp, writer, context, mapper);

    // The feedback element is written even for an empty list, and getFeedback is iterated
    // directly, so it must not return null.
    writer.startNode("feedback");
    for (QueryFeedback feedback : resp.getFeedback()) {
      QueryFeedbackConverter.marshalNode(feedback, writer, context, mapper);
    }
    writer.endNode();

    // A null placement list omits the element, but an empty list still writes an empty placements
    // element, which reads back as no placements added.
    List<QueryPlacement> placements = resp.getPlacements();
    if (placements != null) {
      writer.startNode("placements");
      for (QueryPlacement placement : placements) {
        writer.startNode("placement");
        context.convertAnother(placement);
        writer.endNode();
      }
      writer.endNode();
    }

    long resultTime = resp.getResultTime();
    long highlightTime = resp.getHighlightTime();

    writer.startNode("documents");
    writer.addAttribute("time", Long.toString(resultTime));
    // A highlight time of 0 writes no attribute, and unmarshal then keeps the response's default
    // highlight time.
    if (highlightTime != 0) {
      writer.addAttribute("highlightTime", Long.toString(highlightTime));
    }
 
    // A null list is marked with null="true" instead of omitting the element, so unmarshal can
    // tell a null list apart from an empty one.
    if (resp.getDocuments() == null) {
      writer.addAttribute("null", "true");
    } else {
      context.convertAnother(resp.getDocuments());
    }
    writer.endNode();
    
    List<FacetResponse> facets = resp.getFacets();
    // Both null and empty facet lists are omitted, so an empty list written here reads back with
    // setFacets never called.
    if (facets != null && facets.size() > 0) {
      writer.startNode("facets");
      addAttribute(writer, "time", resp.getFacetTime());
      for (FacetResponse facet : facets) {
        writer.startNode("facet");
        FacetResponseConverter.marshal(facet, writer, context, mapper);
        writer.endNode();
      }
      writer.endNode();
    }
    marshalNode(resp.getCluster(), writer, context);
    if (resp.getQueryRequest() != null) {
      writeSubObject(writer, context, "queryRequest", resp.getQueryRequest());
    }
  }

  @Override
  public Object unmarshal(HierarchicalStreamReader reader,
          UnmarshallingContext context) {
    // Each getter passed as a default means a missing attribute keeps the value the new response
    // already holds.
    QueryResponse resp = new QueryResponse(null);
    resp.setSearchTime(getAttribute(reader, "time", resp.getSearchTime()));
    resp.setWorkflowTime(getAttribute(reader, "workflowTime", resp.getWorkflowTime()));
    // totalRows is held in a local until the documents element is reached, since only the document
    // list stores it.
    long totalRows = getAttribute(reader, "totalRows", 0L);
    unmarshalMessage(resp, reader, context, mapper);
    
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      String nodeName = reader.getNodeName();
      if ("documents".equals(nodeName)) {
        resp.setResultTime(getAttribute(reader, "time", resp.getResultTime()));
        resp.setHighlightTime(getAttribute(reader, "highlightTime", resp.getHighlightTime()));
        // Only the exact value "true" skips reading; in that case setDocuments is never called.
        if (!"true".equals(reader.getAttribute("null"))) {
          ResponseDocumentList docs = readSubObject(reader, context, 
                  resp, ResponseDocumentList.class);
            // The response's totalRows overrides any numberFound the list read itself; the int
            // cast wraps values above Integer.MAX_VALUE, e.g. 3000000000 becomes -1294967296.
            docs.setNumberFound((int) totalRows);
            resp.setDocuments(docs);
        }
      } else if ("facets".equals(nodeName)) {
        resp.setFacetTime(getAttribute(reader, "time", 0L));
        List<FacetResponse> facets = new ArrayList<FacetResponse>();
        // Every child is read as a facet without checking its element name.
        while (reader.hasMoreChildren()) {
          reader.moveDown();
          // nodeName is facet
          facets.add(FacetResponseConverter.unmarshal(reader, context, mapper));
          reader.moveUp();
        }
        resp.setFacets(facets);
      } else if ("queryRequest".equals(nodeName)) {
        resp.setQueryRequest(readSubObject(reader, context, resp, QueryRequest.class));
      } else if ("cluster".equals(nodeName)) {
        resp.setCluster(unmarshalNode(reader, context, Cluster.class));
      } else if ("feedback".equals(nodeName)) {
        while (reader.hasMoreChildren()) {
          reader.moveDown();
          resp.addFeedback(QueryFeedbackConverter.unmarshal(reader, context, mapper));
          reader.moveUp();
        }
      } else if ("placements".equals(nodeName)) {
        while (reader.hasMoreChildren()) {
          reader.moveDown();
          resp.addPlacement((QueryPlacement) context.convertAnother(resp, QueryPlacement.class));
          reader.moveUp();
        }
      }
      // Each branch returns to the depth it entered at, so this single moveUp brings the reader
      // back to the response level for the next sibling.
      reader.moveUp();
    }
    return resp;
  }
}
