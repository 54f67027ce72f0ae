/*
 * Converts GeoDistanceQuery objects, made of a field, a centre point, a distance and units, to and
 * from XStream's hierarchical stream form. All four go into attributes on the query's own node,
 * followed by the boost and parameters written through the inherited helpers. unmarshal reads
 * every attribute first, applies only those present, then reads boost and parameters, so a missing
 * attribute leaves the value the GeoDistanceQuery constructor set.
 */
package com.bradato.util.serialization.query;

import com.bradato.model.geometry.DistanceUnits;
import com.bradato.model.geometry.Point;
import com.bradato.model.query.GeoDistanceQuery;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class GeoDistanceQueryConverter extends AbstractQueryConverter {
    public static final String ALIAS = "geoDistanceQuery";

    public boolean canConvert(Class clazz) {
        return GeoDistanceQuery.class.equals(clazz);
    }

    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        final GeoDistanceQuery q = (GeoDistanceQuery) source;

        if (q.getField() != null)
        {
            writer.addAttribute("field", q.getField());
        }


        if (q.getCenter() != null)
        {
            // Coordinates are written as Double.toString text, so a longitude of 12.5 becomes
            // "12.5", and unmarshal parses them back with Double.parseDouble.
            writer.addAttribute("longitude", Double.toString(q.getCenter().getLongitude()));
            writer.addAttribute("latitude", Double.toString(q.getCenter().getLatitude()));
        }

        // Distance is written on every call, whereas units are written only when they differ from
        // DEFAULT_DISTANCE_UNITS; when the units attribute is absent, unmarshal keeps the new
        // query's own units.
        writer.addAttribute("distance", Double.toString(q.getDistance()));
        if (q.getDistanceUnits() != GeoDistanceQuery.DEFAULT_DISTANCE_UNITS)
        {
            writer.addAttribute("units", q.getDistanceUnits().toString());
        }
        
        marshalBoost(q, writer);
        marshalParameters(q, writer, context);
    }

    @Override
    public GeoDistanceQuery unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        final GeoDistanceQuery q = new GeoDistanceQuery();
        String field = reader.getAttribute("field");
        String lon = reader.getAttribute("longitude");
        String lat = reader.getAttribute("latitude");
        String sdistance = reader.getAttribute("distance");
        String units = reader.getAttribute("units");
        q.setField(field);

        // A centre is built only when both coordinates are present, and the Point is given
        // longitude first, then latitude.
        if ((lon != null) && (lat != null))
        {
            q.setCenter(new Point(Double.parseDouble(lon), Double.parseDouble(lat)));
        }
        if (sdistance != null)
        {
            // Malformed text makes parseDouble throw NumberFormatException, which aborts the whole
            // read.
            q.setDistance(Double.parseDouble(sdistance));
        }

        if (units != null)
        {
            q.setDistanceUnits(DistanceUnits.fromExternal(units));
        }
        unmarshalBoost(q, reader);
        unmarshalParameters(q, reader, context);
        return q;
    }
}
