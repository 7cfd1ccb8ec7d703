package com.jalrorel.sdk.license.android;

import java.util.List;

public class CollectionSerializer extends ContainerSerializer{
	public CollectionSerializer(JavaType elementType, boolean staticTyping,
			TypeSerializer vts, BeanProperty2 property, ValueSerializer serializer)
	{
		super(List.class, elementType, staticTyping, vts, property, serializer);
	}
	@Override
	public ContextualSerializer withTypeSerializer(TypeSerializer typeSer) {
		return new CollectionSerializer(elementType, staticTyping, typeSer, property, valueSerializer);
	}

	public void serializeList(List value, JsonGenerator jgen, SerializerProvider prov)
	{
		if (valueSerializer != null) {
			serializeListWith(value, jgen, prov, valueSerializer);
			return;
		}
		if (typeSerializer != null) {
			serializeListDynamic(value, jgen, prov);
			return;
		}

		int i = 0;
		final int len = value.size();
		if (len == 0) {
			return;
		}
		try {
			SerializerCache cache = serializerCache;
			for (; i < len; ++i) {
				Object elem = value.get(i);
				if (elem == null) {
					prov.serializeNull(jgen);
				} else {
					Class<?> cc = elem.getClass();
					ValueSerializer serializer = cache.getCached(cc);
					if (serializer == null) {
						
						if(!elementType.hasGenericTypes() ) {
							serializer = resolveSerializer(cache, cc, prov);
						}else{
							serializer = resolveSerializer(cache,  prov.constructSpecializedType(elementType,cc), prov);
						}
					
						cache = serializerCache;
					}
					serializer.serialize(elem, jgen, prov);
				}
			}
		} catch (Exception e) {
			wrapAndThrow(prov, e, value, i);
		}
	}

	public void serializeListWith(List value, JsonGenerator jgen,
			SerializerProvider prov, ValueSerializer valueSer)
	{
		final int len = value.size();
		if (len == 0) {
			return;
		}
		TypeSerializer typeSer = this.typeSerializer;

		for (int i = 0; i < len; ++i) {
			Object elem = value.get(i);
			try {
				if (elem == null) {
					prov.serializeNull(jgen);
				} else if (typeSer == null) {
					valueSer.serialize(elem, jgen, prov);
				} else {
					valueSer.serializeWithType(elem, jgen, prov, typeSer);
				}
			} catch (Exception e) {
				wrapAndThrow(prov, e, value, i);
			}
		}
	} 
	@Override
	public void serializeContents(Object value, JsonGenerator jgen,
			SerializerProvider prov) {
		serializeList((List) value, jgen, prov);		
	}
	public void serializeListDynamic(List value, JsonGenerator jgen, SerializerProvider prov)
	{
		final int len = value.size();
		if (len == 0) {
			return;
		}
		int i = 0;
		try {
			TypeSerializer typeSer = this.typeSerializer;
			SerializerCache cache = serializerCache;
			for (; i < len; ++i) {
				Object elem = value.get(i);
				if (elem == null) {
					prov.serializeNull(jgen);
				} else {
					Class<?> cc = elem.getClass();
					ValueSerializer serializer = cache.getCached(cc);
					if (serializer == null) {
						if(!elementType.hasGenericTypes() ) {
							serializer = resolveSerializer(cache, cc, prov);
						}else{
							serializer = resolveSerializer(cache,  prov.constructSpecializedType(elementType,cc), prov);
						}
					
						cache = serializerCache;
					}
					serializer.serializeWithType(elem, jgen, prov, typeSer);
				}
			}
		} catch (Exception e) {
			wrapAndThrow(prov, e, value, i);
		}
	}


}
