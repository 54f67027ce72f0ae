package com.bradato.model;

import java.lang.reflect.Field;

public class EntityTypes {

        /** Represents a whole document.  */
        public static final String ENTITY_DOCUMENT           = "document";
        /** Represents an entity comprising a paragraph of content. */
        public static final String ENTITY_PARAGRAPH          = "paragraph";
        /** Represents an entity comprising a sentence of content. */
        public static final String ENTITY_SENTENCE           = "sentence";

        /** Represents a person entity. */
        public static final String ENTITY_PERSON             = "person";
        /** Represents a location entity. */
        public static final String ENTITY_LOCATION           = "location";
        /** Represents a company entity. */
        public static final String ENTITY_COMPANY            = "company";
        /** Represents a religion entity. */
        public static final String ENTITY_RELIGION           = "religion";
        /** Represents an organization entity. */
        public static final String ENTITY_ORGANIZATION       = "organization";
        /** Represents a facility entity. */
        public static final String ENTITY_FACILITY           = "facility";
        /** Represents a nationality entity. */
        public static final String ENTITY_NATIONALITY        = "nationality";
        /** Represents an credit card number. */
        public static final String ENTITY_CREDIT_CARD        = "creditcard";
        /** Represents an email address entity. */
        public static final String ENTITY_EMAIL              = "email";
        /** Represents a latitude/longitude entity. */
        public static final String ENTITY_LAT_LON            = "latlon";
        /** Represents a weapon entity. */
        public static final String ENTITY_WEAPON             = "weapon";
        /** Represents a vehicle entity. */
        public static final String ENTITY_VEHICLE            = "vehicle";
        /** Represents a monetary value entity. */
        public static final String ENTITY_MONEY              = "money";
        /** Represents a percentage entity. */
        public static final String ENTITY_PERCENT            = "percent";
        /** Represents a personal identifier (social security number, llicense number, etc) entity. */
        public static final String ENTITY_PERSON_ID          = "personid";
        /** Represents a phone number entity. */
        public static final String ENTITY_PHONE_NUMBER       = "phonenum";
        /** Represents a temporal date or time reference entity. */
        public static final String ENTITY_TEMPORAL_DATE      = "date";
        /** Represents a URL entity. */
        public static final String ENTITY_URL                = "url";
        /** Represents a noun phrase entity. */
        public static final String ENTITY_NOUN_PHRASE        = "nounphrase";
        /** Represents an IP address entity. */
        public static final String ENTITY_IP_ADDRESS         = "ipaddress";
        /** Represents a street address entity. */
        public static final String ENTITY_STREET_ADDRESS     = "address";

        /**
         * Looks up a constant by its field name, e.g. "ENTITY_PERSON" gives "person". Returns null
         * for unknown names.
         */
        public static String getEntityType(String name) {
        	try {
	            // getField finds only public fields, so any public constant declared here can be
	            // looked up.
	            Field f = EntityTypes.class.getField(name);
	            // A public field that is not a String yields null rather than a wrong-typed value.
	            if(!f.getType().equals(String.class)) {
	            	return null;
	            }
	            // The fields are static, so no instance is passed.
	            return (String) f.get(null);
        	} catch(NoSuchFieldException e) {
        		return null;
        	} catch(IllegalAccessException e) {
        		return null;
        	}
        }
        
        public static String fromEscapedValue(String value) {
        	String trimmed = value.trim();
        	// A value wrapped in percent signs names a constant, e.g. " %ENTITY_EMAIL% " gives
        	// "email". The check runs on the trimmed text.
        	if(trimmed.length() > 1 && trimmed.startsWith("%") && trimmed.endsWith("%")) {
        		String typeVal = getEntityType(trimmed.substring(1, trimmed.length() - 1));
        		if(typeVal != null) {
        			return typeVal;
        		}
        	}
        	// If the name does not resolve, the original value is returned untrimmed.
        	return value;
        	
        }
}
