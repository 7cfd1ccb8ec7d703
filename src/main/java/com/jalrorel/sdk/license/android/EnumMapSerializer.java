package com.jalrorel.sdk.license.android;

import java.util.EnumMap;
import java.util.Map;

/**
 * A custom override class for mapping an enummap to proper json object
 */
public class EnumMapSerializer extends ContextualSerializer implements ResolvableSerializer
{
    protected final JavaType elementType;
    protected final EnumNames keyNames;
    protected final TypeSerializer typeSerializer;
    protected final BeanProperty2 property;
    protected ValueSerializer valueSerializer;
    protected final boolean staticTyping;

    public EnumMapSerializer(JavaType elementType, boolean staticTyping,
            EnumNames keyEnums, TypeSerializer vts,  BeanProperty2 property, 
            ValueSerializer vs )
    {
        super(EnumMap.class, false);
        this.staticTyping = (staticTyping || (elementType!= null && elementType.isStatic()));
        this.elementType = elementType;
        keyNames = keyEnums;
        typeSerializer = vts;
        this.property = property;
        valueSerializer = vs; 

  
    }
    @Override
    public ContextualSerializer withTypeSerializer(TypeSerializer typeSer) {
        return new EnumMapSerializer(elementType, staticTyping, keyNames, typeSer, property,valueSerializer);
    } 
    
    @Override
    public void resolve(SerializerProvider provider)
    {
        if (this.staticTyping && valueSerializer == null) {	
    		
           	valueSerializer = provider.findValueSerializer(elementType,property);
        }
    }   

    @Override
    public void serialize(Object value, JsonGenerator jgen, SerializerProvider prov)
    {
        serialize( (EnumMap<?,?>) value, jgen, prov);
    }
    @Override
    public void serializeWithType(Object value, JsonGenerator jgen, SerializerProvider prov,
            TypeSerializer typeSer)
    {
        serializeWithType( (EnumMap<?,?>) value, jgen, prov, typeSer);
    }

  public void serialize(EnumMap<?,?> value, JsonGenerator jgen, SerializerProvider prov)
    {
        jgen.writeStartObject();
        if (!value.isEmpty()) {
            serializeEntries(value, jgen, prov);
        }
        jgen.writeEndObject();
    }
    
    protected void serializeFields(EnumMap<?,?> value, JsonGenerator jgen, SerializerProvider provider,
    		 ValueSerializer valSer)
    {
        EnumNames keyEnums = keyNames;
        for (Map.Entry<?,?> entry : value.entrySet()) {
             Enum<?> keyEnum = (Enum<?>)entry.getKey();
             // Key names are looked up once, from the first key's enum type
             if (keyEnums == null) {
                 EnumSerializer keySer = 
                 (EnumSerializer)(BaseSerializer)provider.findValueSerializer(keyEnum.getDeclaringClass(),property);        
                 keyEnums = keySer.getEnumValues(); 
             }

            // First, serialize key
            String key = keyEnums.nameOf(keyEnum);
            jgen.writeFieldName(key);
            // And then value
            Object valueElem = entry.getValue();
            if (valueElem == null) {
                provider.serializeNull(jgen);
            } else {      	  
               try { valSer.serialize(valueElem, jgen, provider);
               } catch (Exception e) {
           	    wrapAndThrow(provider, e, value,keyEnum.name());
             }
           
        }
      }
   }
    
   public void serializeWithType(EnumMap<?,?> value, JsonGenerator jgen, SerializerProvider prov,
            TypeSerializer typeSer )
    {
        typeSer.writeTypePrefix(value, jgen);
             
        if (!value.isEmpty()) {
            serializeEntries(value, jgen, prov);
        }
        typeSer.writeTypeSuffix(value, jgen);
    }
    
    protected void serializeEntries(EnumMap<?,?> value, JsonGenerator jgen,
            SerializerProvider provider)
        {
            EnumNames keyEnums = null;
            

            if (valueSerializer!= null) {
                serializeFields(value, jgen, provider, valueSerializer);
            } else {
            	ValueSerializer valSer= null;
            	Class<?> cc= null;
            
            
            	keyEnums=keyNames;
             // Otherwise, separately...
             for (Map.Entry<?,?> entry : value.entrySet()) {
            	Enum<?> keyEnum = (Enum<?>)entry.getKey();
            	if (keyEnums == null) {
            		EnumSerializer keySer = 
             		(EnumSerializer)(BaseSerializer)provider.findValueSerializer(keyEnum.getDeclaringClass(),property);        
             		keyEnums = keySer.getEnumValues(); 
            	}

            	// First, serialize key
                String key = keyEnums.nameOf(keyEnum);
                jgen.writeFieldName(key);
                // And then value
                Object valueElem = entry.getValue();
                if (valueElem == null) {
                    provider.serializeNull(jgen);
                } else {
                	
                	 Class<?> cl = valueElem.getClass();
                	 if (cl == cc) {
                     	// no need to look up: same serializer                       
                     	 } else {
                     	valSer = provider.findValueSerializer(cl, property);
                         cc = cl;
                     	}
                	 try {
                		   valSer.serialize(valueElem, jgen, provider);
                     } catch (Exception except) {
                    	wrapAndThrow(provider, except, value,keyEnum.name());

    	                
                       }                	 
                	 
                }
            }  
            }
        }
}
