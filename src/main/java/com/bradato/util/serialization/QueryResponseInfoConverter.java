/*
 * Converts QueryResponseInfo objects to and from an XStream hierarchical stream. marshal writes
 * the search, result and highlight times as attributes. It then writes the feedback, placements,
 * facets, cluster and request children. unmarshal reads the attributes with 0 as the default, then
 * dispatches on each child's element name, so children can arrive in any order and unknown names
 * are skipped. The query request goes in an element named "request", unlike "queryRequest" in the
 * full response converter.
 */
package com.bradato.util.serialization;

import com.bradato.messages.QueryRequest;
import com.bradato.model.request.Cluster;
import com.bradato.model.request.FacetResponse;
import com.bradato.model.request.QueryFeedback;
import com.bradato.model.request.QueryPlacement;
import com.bradato.model.request.QueryResponseInfo;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;

public class QueryResponseInfoConverter extends AbstractConverter {

  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return QueryResponseInfo.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer,
          MarshallingContext context) {
    QueryResponseInfo info = (QueryResponseInfo) source;
    // All three times are always written, including zeros; on read, a missing attribute becomes 0.
    addAttribute(writer, "searchTime", info.getSearchTime());
    addAttribute(writer, "resultTime", info.getResultTime());
    addAttribute(writer, "highlightTime", info.getHighlightTime());
    // The element is written even when empty; getFeedback must not be null, because it is iterated
    // directly.
    writer.startNode("feedback");
    for (QueryFeedback feedback : info.getFeedback()) {
      marshalNode(feedback, writer, context);
    }
    writer.endNode();
    List<QueryPlacement> placements = info.getPlacements();
    // A null list writes nothing, while an empty list writes an empty placements element.
    if (placements != null) {
      writer.startNode("placements");
      for (QueryPlacement placement : placements) {
        writer.startNode("placement");
        context.convertAnother(placement);
        writer.endNode();
      }
      writer.endNode();
    }
    List<FacetResponse> facets = info.getFacets();
    // Unlike QueryResponseConverter, an empty facet list is still written, so it reads back as an
    // empty list rather than unset.
    if (facets != null) {
      writer.startNode("facets");
      addAttribute(writer, "time", info.getFacetTime());
      for (FacetResponse facet : facets) {
        writer.startNode("facet");
        FacetResponseConverter.marshal(facet, writer, context, mapper);
        writer.endNode();
      }
      writer.endNode();
    }
    marshalNode(info.getCluster(), writer, context);
    QueryRequest request = info.getQueryRequest();
    // A null request writes no element, and the info then keeps no request after unmarshal.
    if (request != null) {
      writer.startNode("request");
      context.convertAnother(request);
      writer.endNode();
    }
  }

  @Override
  public QueryResponseInfo unmarshal(HierarchicalStreamReader reader,
          UnmarshallingContext context) {
    QueryResponseInfo info = new QueryResponseInfo();
    info.setSearchTime(getAttribute(reader, "searchTime", 0L));
    info.setResultTime(getAttribute(reader, "resultTime", 0L));
    info.setHighlightTime(getAttribute(reader, "highlightTime", 0L));
    // Each branch leaves the reader at the depth it entered, so the moveUp after the branches
    // returns to the info element.
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      String node = reader.getNodeName();
      if ("feedback".equals(node)) {
        while (reader.hasMoreChildren()) {
          reader.moveDown();
          info.addFeedback(QueryFeedbackConverter.unmarshal(reader, context, mapper));
          reader.moveUp();
        }
      } else if ("placements".equals(node)) {
        while (reader.hasMoreChildren()) {
          reader.moveDown();
          info.addPlacement((QueryPlacement) context.convertAnother(info, QueryPlacement.class));
          reader.moveUp();
        }
      } else if ("facets".equals(node)) {
        // The facet time lives on the facets element, so it is only set when that element is
        // present.
        info.setFacetTime(getAttribute(reader, "time", 0L));
        List<FacetResponse> facets = new ArrayList<FacetResponse>();
        while (reader.hasMoreChildren()) {
          reader.moveDown();
          facets.add(FacetResponseConverter.unmarshal(reader, context, mapper));
          reader.moveUp();
        }
        info.setFacets(facets);
      } else if ("cluster".equals(node)) {
        info.setCluster(unmarshalNode(reader, context, Cluster.class));
      } else if ("request".equals(node)) {
        // The reader is already positioned on the request element, so convertAnother reads the
        // request's content from there.
        info.setQueryRequest((QueryRequest) context.convertAnother(info, QueryRequest.class));
      }
      reader.moveUp();
    }
    return info;
  }

}
