/*
 * Converts a FieldCollapse to and from attributes plus an optional "sort" child. On write, "mode"
 * is always present, while the other attributes are written only when they differ from simple
 * defaults. On read, missing attributes keep the values of a newly constructed FieldCollapse.
 */
package com.bradato.util.serialization;

import com.bradato.model.request.FieldCollapse;
import com.bradato.model.request.SortSpecification;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class FieldCollapseConverter extends AbstractConverter {

	@Override
	public boolean canConvert(Class clazz) {
		return FieldCollapse.class.equals(clazz);
	}

	@Override
	public void marshal(Object val, HierarchicalStreamWriter writer, MarshallingContext context) {
		FieldCollapse collapse = (FieldCollapse) val;
		// Rows are written only when not 1, and "facet" only when false; field and sort are
		// written only when set.
		writer.addAttribute("mode", String.valueOf(collapse.getMode()));
		if (collapse.getField() != null) {
			writer.addAttribute("field", collapse.getField());
		}
		if (collapse.getRows() != 1) {
			writer.addAttribute("rows", Integer.toString(collapse.getRows()));
		}
		if (!collapse.isFacet()) {
			writer.addAttribute("facet", "false");
		}
		if (collapse.getSort() != null) {
			writer.startNode("sort");
			context.convertAnother(collapse.getSort());
			writer.endNode();
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		FieldCollapse collapse = new FieldCollapse(null);
		String mode = reader.getAttribute("mode");
		if (mode != null) {
			// The mode is upper-cased before valueOf, so the written case does not matter.
			collapse.setMode(FieldCollapse.Mode.valueOf(mode.toUpperCase()));
		}
		collapse.setField(reader.getAttribute("field"));
		collapse.setRows(getAttribute(reader, "rows", collapse.getRows()));
		collapse.setFacet(getAttribute(reader, "facet", collapse.isFacet()));
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			// Children other than "sort" are ignored.
			if ("sort".equals(reader.getNodeName())) {
				collapse.setSort((SortSpecification) context.convertAnother(collapse, SortSpecification.class));			
			}
			reader.moveUp();
		}
		return collapse;
	}

}
