/*
 * Writes an EnumMap as a JSON object whose field names are the enum's serialized names. Each value
 * goes through either one fixed value serializer or a serializer found for the value's class.
 * resolve fills in the fixed serializer when static typing applies, and serializeEntries then
 * chooses between serializeFields and its own lookup loop. The plain and typed serialize paths
 * write the same entries; the typed one brackets them with the type serializer's prefix and
 * suffix. Key names come from the EnumValues given to the constructor or, when those are null,
 * from the enum serializer that the provider returns for the first key's class.
 */
package com.jalrorel.sdk.license.android;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.ContainerSerializer;
import com.fasterxml.jackson.databind.ser.ResolvableSerializer;
import com.fasterxml.jackson.databind.ser.std.EnumSerializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.util.EnumValues;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * A custom override class for mapping an enummap to proper json object
 */
public class EnumMapSerializer extends ContainerSerializer implements ResolvableSerializer
{
    protected final JavaType elementType;
    protected final EnumValues keyNames;
    protected final TypeSerializer typeSerializer;
    protected final BeanProperty property;
    protected JsonSerializer valueSerializer;
    protected final boolean staticTyping;

    public EnumMapSerializer(JavaType elementType, boolean staticTyping,
            EnumValues keyEnums, TypeSerializer vts,  BeanProperty property, 
            JsonSerializer vs )
    {
        super(EnumMap.class, false);
        // Static typing is forced on for a final element type, since no subclass value can appear,
        // which lets resolve fix a single value serializer.
        this.staticTyping = (staticTyping || (elementType!= null && elementType.isFinal()));
        this.elementType = elementType;
        keyNames = keyEnums;
        typeSerializer = vts;
        this.property = property;
        valueSerializer = vs; 

  
    }
    @Override
    public ContainerSerializer _withValueTypeSerializer(TypeSerializer typeSer) {
        // Keeps every setting, including a value serializer that may already be resolved, and
        // swaps only the type serializer.
        return new EnumMapSerializer(elementType, staticTyping, keyNames, typeSer, property,valueSerializer);
    } 

    @Override
    public JavaType getContentType() {
        return elementType;
    }

    @Override
    public JsonSerializer getContentSerializer() {
        return valueSerializer;
    }

    @Override
    public boolean hasSingleElement(Object value) {
        // True only when the map has exactly one entry.
        return ((EnumMap<?,?>) value).size() == 1;
    }
    
    @Override
    public void resolve(SerializerProvider provider) throws JsonMappingException
    {
        // Acts only when static typing applies and no serializer was given; otherwise
        // valueSerializer stays null and serializeEntries looks up a serializer for each value
        // class.
        if (this.staticTyping && valueSerializer == null) {	
    		
           	valueSerializer = provider.findValueSerializer(elementType,property);
        }
    }   

    @Override
    public void serialize(Object value, JsonGenerator jgen, SerializerProvider prov) throws IOException
    {
        // Casts to the typed overload; a value that is not an EnumMap fails with
        // ClassCastException.
        serialize( (EnumMap<?,?>) value, jgen, prov);
    }
    @Override
    public void serializeWithType(Object value, JsonGenerator jgen, SerializerProvider prov,
            TypeSerializer typeSer) throws IOException
    {
        serializeWithType( (EnumMap<?,?>) value, jgen, prov, typeSer);
    }

  public void serialize(EnumMap<?,?> value, JsonGenerator jgen, SerializerProvider prov) throws IOException
    {
        jgen.writeStartObject();
        // An empty map produces {} with no fields.
        if (!value.isEmpty()) {
            serializeEntries(value, jgen, prov);
        }
        jgen.writeEndObject();
    }
    
    protected void serializeFields(EnumMap<?,?> value, JsonGenerator jgen, SerializerProvider provider,
    		 JsonSerializer valSer) throws IOException
    {
        EnumValues keyEnums = keyNames;
        for (Map.Entry<?,?> entry : value.entrySet()) {
             Enum<?> keyEnum = (Enum<?>)entry.getKey();
             // Key names are looked up once, from the first key's enum type
             if (keyEnums == null) {
                 // Requires the provider to return an EnumSerializer for the key's enum class; any
                 // other serializer type fails the cast.
                 EnumSerializer keySer = 
                 (EnumSerializer)(StdSerializer)provider.findValueSerializer(keyEnum.getDeclaringClass(),property);        
                 keyEnums = keySer.getEnumValues(); 
             }

            // First, serialize key
            SerializableString key = keyEnums.serializedValueFor(keyEnum);
            jgen.writeFieldName(key);
            // And then value
            Object valueElem = entry.getValue();
            if (valueElem == null) {
                provider.defaultSerializeNull(jgen);
            } else {      	  
               try { valSer.serialize(valueElem, jgen, provider);
               } catch (Exception e) {
           	    // The error is wrapped with the map and the key constant's name as the reference.
           	    wrapAndThrow(provider, e, value,keyEnum.name());
             }
           
        }
      }
   }
    
   public void serializeWithType(EnumMap<?,?> value, JsonGenerator jgen, SerializerProvider prov,
            TypeSerializer typeSer ) throws IOException
    {
        // The type serializer writes the object start together with the type information, so there
        // is no separate writeStartObject.
        typeSer.writeTypePrefixForObject(value, jgen);
             
        if (!value.isEmpty()) {
            serializeEntries(value, jgen, prov);
        }
        typeSer.writeTypeSuffixForObject(value, jgen);
    }
    
    protected void serializeEntries(EnumMap<?,?> value, JsonGenerator jgen,
            SerializerProvider provider) throws IOException
        {
            EnumValues keyEnums = null;
            

            // When a fixed value serializer is present, all entries go through serializeFields.
            if (valueSerializer!= null) {
                serializeFields(value, jgen, provider, valueSerializer);
            } else {
            	JsonSerializer valSer= null;
            	// cc remembers the last value class that was looked up, so runs of the same class
            	// reuse valSer; for example, values String, String, Integer need two lookups, and
            	// String, Integer, String need three.
            	Class<?> cc= null;
            
            
            	keyEnums=keyNames;
             // Otherwise, separately...
             for (Map.Entry<?,?> entry : value.entrySet()) {
            	Enum<?> keyEnum = (Enum<?>)entry.getKey();
            	// Key names are filled once, from the first key's enum class, and reused for the
            	// later keys.
            	if (keyEnums == null) {
            		EnumSerializer keySer = 
             		(EnumSerializer)(StdSerializer)provider.findValueSerializer(keyEnum.getDeclaringClass(),property);        
             		keyEnums = keySer.getEnumValues(); 
            	}

            	// First, serialize key
                SerializableString key = keyEnums.serializedValueFor(keyEnum);
                jgen.writeFieldName(key);
                // And then value
                Object valueElem = entry.getValue();
                if (valueElem == null) {
                    provider.defaultSerializeNull(jgen);
                } else {
                	
                	 Class<?> cl = valueElem.getClass();
                	 if (cl == cc) {
                     	// no need to look up: same serializer                       
                     	 } else {
                     	// Lookup passes the property so any contextual settings apply to the value
                     	// serializer.
                     	valSer = provider.findValueSerializer(cl, property);
                         cc = cl;
                     	}
                	 try {
                		   valSer.serialize(valueElem, jgen, provider);
                     } catch (Exception except) {
                    	// As in serializeFields, the failure is tied to the key constant's name.
                    	wrapAndThrow(provider, except, value,keyEnum.name());

    	                
                       }                	 
                	 
                }
            }  
            }
        }
}
