package com.bradato.util.serialization;

import com.bradato.model.geometry.DistanceUnits;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

/**
 * Utility class with static methods for use by dom converters.
 */
public final class ConverterUtils
{
    private ConverterUtils()
    {
        
    }
    
    /**
     * Retrieves an external value for {@link DistanceUnits} from an attribute
     * for the specified {@link HierarchicalStreamReader}. If the value is
     * not specified then a default of {@link DistanceUnits#KILOMETERS} is returned.
     * 
     * @param reader The reader to read.
     * @param attribute The attribute containing the enum value.
     * @return A {@link DistanceUnits} instance.
     */
    public static DistanceUnits getDistanceUnits(final HierarchicalStreamReader reader, final String attribute)
    {
        final String value = reader.getAttribute(attribute);
        return value == null ? DistanceUnits.KILOMETERS : DistanceUnits.fromExternal(value);
    }
}
