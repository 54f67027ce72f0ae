/*
 * Maps a StreamRequestInfo to and from XStream attributes. marshal writes each of its seven
 * settings as a named attribute. unmarshal starts from a fresh object holding the defaults and
 * overwrites the settings it finds. canConvert compares classes with equals, so subclasses of
 * StreamRequestInfo are not matched by this converter.
 */
package com.bradato.client.streaming;

import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * StreamRequestInfoConverter implements a converter from the streamRequestInfo
 * in the queryLanguage to the Java StreamRequestInfo object
 */
public class StreamRequestInfoConverter extends AbstractConverter {

	@Override
	public void marshal(final Object source, final HierarchicalStreamWriter writer,
			final MarshallingContext context) {
		StreamRequestInfo streamRequestInfo = (StreamRequestInfo) source;
        addAttribute(writer, "documents", streamRequestInfo.getDocumentMode());
		addAttribute(writer, "facets", Boolean.valueOf(streamRequestInfo.isStreamFacets()));
        addAttribute(writer, "ssl", Boolean.valueOf(streamRequestInfo.isSSL()));
        addAttribute(writer, "bufferSize", streamRequestInfo.getBufferSize());
        addAttribute(writer, "routingDepth", streamRequestInfo.getRoutingDepth());
        addAttribute(writer, "connectTimeout", streamRequestInfo.getConnectTimeout());
        addAttribute(writer, "keepAliveFrequency", streamRequestInfo.getKeepAlivePingFrequency());
    }

    @Override
    public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
        StreamRequestInfo streamRequestInfo = new StreamRequestInfo();
        // A missing documents attribute leaves the mode at NONE. Any other value is upper-cased
        // and passed to StreamMode.valueOf, which throws IllegalArgumentException for a name it
        // does not know.
        streamRequestInfo.setDocumentMode(reader.getAttribute("documents"));
        // Each remaining setting passes the new object's current value as the fallback, so absent
        // attributes keep the StreamRequestInfo defaults, e.g. bufferSize 16384 and connectTimeout
        // 60000.
        streamRequestInfo.setSSL(getAttribute(reader, "ssl", streamRequestInfo.isSSL()));
        streamRequestInfo.setStreamFacets(getAttribute(reader, "facets", streamRequestInfo.isStreamFacets()));
        streamRequestInfo.setBufferSize(getAttribute(reader, "bufferSize", streamRequestInfo.getBufferSize()));
        streamRequestInfo.setRoutingDepth(getAttribute(reader, "routingDepth", streamRequestInfo.getRoutingDepth()));
        streamRequestInfo.setConnectTimeout(getAttribute(reader, "connectTimeout", streamRequestInfo.getConnectTimeout()));
        streamRequestInfo.setKeepAliveFrequency(getAttribute(reader, "keepAliveFrequency", streamRequestInfo.getKeepAlivePingFrequency()));
        return streamRequestInfo;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public boolean canConvert(final Class type) {
        return type.equals(StreamRequestInfo.class);
    }
}
