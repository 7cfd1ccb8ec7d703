package com.jalrorel.sdk.license.android;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.ContainerSerializer;
import com.fasterxml.jackson.databind.ser.impl.PropertySerializerMap;
import com.fasterxml.jackson.databind.ser.std.AsArraySerializerBase;
import java.io.IOException;
import java.util.List;

/**
 * Writes a List by index; AsArraySerializerBase writes the array's start and end around
 * serializeContents.
 */
public class IndexedListSerializer extends AsArraySerializerBase{
	public IndexedListSerializer(JavaType elementType, boolean staticTyping,
			TypeSerializer vts, BeanProperty property, JsonSerializer serializer)
	{
		super(List.class, elementType, staticTyping, vts, property, serializer);
	}
	@Override
	public ContainerSerializer _withValueTypeSerializer(TypeSerializer typeSer) {
		return new IndexedListSerializer(_elementType, _staticTyping, typeSer, _property, _elementSerializer);
	}
	@Override
	public AsArraySerializerBase withResolved(BeanProperty property, TypeSerializer typeSer, JsonSerializer serializer, Boolean unwrapSingle) {
		return new IndexedListSerializer(_elementType, _staticTyping, typeSer, property, serializer);
	}
	@Override
	public boolean hasSingleElement(Object value) {
		// Asked by the base class when a one-element array may be written without its brackets.
		return ((List) value).size() == 1;
	}

	public void serializeList(List value, JsonGenerator jgen, SerializerProvider prov) throws IOException
	{
		// Order: a fixed element serializer first, then a type serializer, else one found per
		// element class.
		if (_elementSerializer != null) {
			serializeListWith(value, jgen, prov, _elementSerializer);
			return;
		}
		if (_valueTypeSerializer != null) {
			serializeListDynamic(value, jgen, prov);
			return;
		}

		// Declared outside the try so wrapAndThrow can name the index that failed.
		int i = 0;
		final int len = value.size();
		// An empty list writes no elements.
		if (len == 0) {
			return;
		}
		try {
			// Element serializers are looked up by the element's runtime class and kept in this
			// cache.
			PropertySerializerMap cache = _dynamicSerializers;
			for (; i < len; ++i) {
				Object elem = value.get(i);
				if (elem == null) {
					prov.defaultSerializeNull(jgen);
				} else {
					Class<?> cc = elem.getClass();
					JsonSerializer serializer = cache.serializerFor(cc);
					if (serializer == null) {
						
						// A generic element type is specialised to the element's class, so its
						// type parameters are kept.
						if(!_elementType.hasGenericTypes() ) {
							serializer = _findAndAddDynamic(cache, cc, prov);
						}else{
							serializer = _findAndAddDynamic(cache,  prov.constructSpecializedType(_elementType,cc), prov);
						}
					
						// _findAndAddDynamic can replace the map, so the cache is read again after
						// each lookup.
						cache = _dynamicSerializers;
					}
					serializer.serialize(elem, jgen, prov);
				}
			}
		} catch (Exception e) {
			wrapAndThrow(prov, e, value, i);
		}
	}

	public void serializeListWith(List value, JsonGenerator jgen,
			SerializerProvider prov, JsonSerializer valueSer) throws IOException
	{
		final int len = value.size();
		if (len == 0) {
			return;
		}
		TypeSerializer typeSer = this._valueTypeSerializer;

		// Here the try is inside the loop, so a failure names its own index.
		for (int i = 0; i < len; ++i) {
			Object elem = value.get(i);
			try {
				if (elem == null) {
					prov.defaultSerializeNull(jgen);
				} else if (typeSer == null) {
					valueSer.serialize(elem, jgen, prov);
				} else {
					// serializeWithType also writes the element's type information.
					valueSer.serializeWithType(elem, jgen, prov, typeSer);
				}
			} catch (Exception e) {
				wrapAndThrow(prov, e, value, i);
			}
		}
	} 
	@Override
	public void serializeContents(Object value, JsonGenerator jgen,
			SerializerProvider prov) throws IOException {
		serializeList((List) value, jgen, prov);		
	}
	public void serializeListDynamic(List value, JsonGenerator jgen, SerializerProvider prov) throws IOException
	{
		final int len = value.size();
		if (len == 0) {
			return;
		}
		int i = 0;
		try {
			TypeSerializer typeSer = this._valueTypeSerializer;
			PropertySerializerMap cache = _dynamicSerializers;
			for (; i < len; ++i) {
				Object elem = value.get(i);
				if (elem == null) {
					prov.defaultSerializeNull(jgen);
				} else {
					Class<?> cc = elem.getClass();
					JsonSerializer serializer = cache.serializerFor(cc);
					if (serializer == null) {
						if(!_elementType.hasGenericTypes() ) {
							serializer = _findAndAddDynamic(cache, cc, prov);
						}else{
							serializer = _findAndAddDynamic(cache,  prov.constructSpecializedType(_elementType,cc), prov);
						}
					
						cache = _dynamicSerializers;
					}
					// Like serializeList, but every element carries its type information.
					serializer.serializeWithType(elem, jgen, prov, typeSer);
				}
			}
		} catch (Exception e) {
			wrapAndThrow(prov, e, value, i);
		}
	}


}
