/*
 * Serializes any Java Collection as the contents of a JSON array for Jackson; the
 * AsArraySerializerBase parent writes the array markers and calls serializeContents in between.
 * When an element serializer was supplied at construction or resolution, every element goes
 * through it. Otherwise a serializer is looked up for each element's runtime class and cached in
 * the shared dynamic serializer map. The two copy methods rebuild the serializer with a new type
 * serializer or with resolved settings, keeping the element type and static typing flag.
 */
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
import java.util.Collection;
import java.util.Iterator;

public class CollectionSerializer extends AsArraySerializerBase
{
    public CollectionSerializer(JavaType elemType, boolean staticTyping, TypeSerializer vts,
            BeanProperty prop, JsonSerializer elemSer)
    {
        super(Collection.class, elemType, staticTyping, vts, prop, elemSer);
    }

    @Override
    public ContainerSerializer _withValueTypeSerializer(TypeSerializer vts) {
        return new CollectionSerializer(this._elementType, this._staticTyping, vts, this._property, this._elementSerializer);
    }

    @Override
    public AsArraySerializerBase withResolved(BeanProperty prop, TypeSerializer vts, JsonSerializer elemSer, Boolean unwrapSingle) {
        return new CollectionSerializer(this._elementType, this._staticTyping, vts, prop, elemSer);
    }

    @Override
    public boolean hasSingleElement(Object value) {
        return ((Collection) value).size() == 1;
    }

    public void serializeCollection(Collection value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // A known element serializer skips the per-class lookup for all elements.
        if (this._elementSerializer != null) {
            serializeCollectionWith(value, jgen, provider, this._elementSerializer);
            return;
        }
        // An empty collection writes nothing here, so the output is an empty JSON array.
        Iterator it = value.iterator();
        if (it.hasNext()) {
            // i counts elements written so far and becomes the index reported when an element
            // fails.
            int i = 0;
            PropertySerializerMap serializerCache = this._dynamicSerializers;
            TypeSerializer typeSer = this._valueTypeSerializer;
            do {
                try {
                    Object elem = it.next();
                    // Null elements are written as JSON null whatever the element type.
                    if (elem == null) {
                        provider.defaultSerializeNull(jgen);
                    } else {
                        Class cc = elem.getClass();
                        // The cache is keyed by exact runtime class, so a subclass of a cached
                        // class misses and gets its own entry.
                        JsonSerializer serializer = serializerCache.serializerFor(cc);
                        if (serializer == null) {
                            // For a generic element type such as List<String>, the runtime class
                            // is specialized against the declared type so the type parameters are
                            // kept; otherwise the raw class is used.
                            serializer = this._elementType.hasGenericTypes() ? _findAndAddDynamic(serializerCache, provider.constructSpecializedType(this._elementType, cc), provider) : _findAndAddDynamic(serializerCache, cc, provider);
                            // The local reference is refreshed because adding an entry can replace
                            // _dynamicSerializers with a new map.
                            serializerCache = this._dynamicSerializers;
                        }
                        // With a value type serializer present, each element also carries
                        // polymorphic type information.
                        if (typeSer == null) {
                            serializer.serialize(elem, jgen, provider);
                        } else {
                            serializer.serializeWithType(elem, jgen, provider, typeSer);
                        }
                    }
                    i++;
                } catch (Exception e) {
                    // The failure is wrapped together with the collection and the index of the
                    // failing element.
                    wrapAndThrow(provider, e, value, i);
                    return;
                }
            } while (it.hasNext());
        }
    }

    public void serializeCollectionWith(Collection value, JsonGenerator jgen, SerializerProvider provider, JsonSerializer ser) throws IOException {
        // Same loop as serializeCollection but with one serializer for every element, so no cache
        // is consulted; i still supplies the index when an error is wrapped.
        Iterator it = value.iterator();
        if (it.hasNext()) {
            int i = 0;
            TypeSerializer typeSer = this._valueTypeSerializer;
            do {
                Object elem = it.next();
                try {
                    if (elem == null) {
                        provider.defaultSerializeNull(jgen);
                    } else if (typeSer == null) {
                        ser.serialize(elem, jgen, provider);
                    } else {
                        ser.serializeWithType(elem, jgen, provider, typeSer);
                    }
                    i++;
                } catch (Exception e) {
                    wrapAndThrow(provider, e, value, i);
                }
            } while (it.hasNext());
        }
    }

	@Override
	public void serializeContents(Object o, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		// The value is cast to Collection, so a non-collection argument fails with
		// ClassCastException.
		serializeCollection((Collection)o, jgen, provider);
	}
}
