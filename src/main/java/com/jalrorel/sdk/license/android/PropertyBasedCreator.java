/*
 * Builds beans through an instantiator whose constructor arguments are JSON properties. The
 * constructor indexes the creator properties by name and records, by argument position, Java
 * defaults for primitive types and which properties are injectable. For each parse, createState
 * opens a DeserializationState, and createBean calls the instantiator with that state's parameters
 * before applying any buffered property values. assignDeserializer swaps in a property's
 * deserializer and may register its null value as a default.
 */
package com.jalrorel.sdk.license.android;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.SettableBeanProperty;
import com.fasterxml.jackson.databind.deser.impl.PropertyValue;
import com.fasterxml.jackson.databind.util.ClassUtil;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

public final class PropertyBasedCreator {

	protected final BeanInstantiator instantiator;
	protected final HashMap propertiesByName;
	protected Object[] defaultValues;
	protected final SettableBeanProperty[] injectableProperties;

	public PropertyBasedCreator(BeanInstantiator instantiator) {
		this.instantiator = instantiator;
		propertiesByName = new HashMap();
		Object[] defaults = null;
		SettableBeanProperty[] injectables = null;
		SettableBeanProperty[] properties = instantiator.getFromObjectArguments();
		for (int i = 0, len = properties.length; i < len; ++i) {
			SettableBeanProperty property = properties[i];
			propertiesByName.put(property.getName(), property);
			// Primitive arguments get the Java default (0, false), so an absent value is not
			// passed as null. Both arrays are allocated only when first needed, so null means no
			// entries.
			if (property.getType().isPrimitive()) {
				if (defaults == null) {
					defaults = new Object[len];
                }
				defaults[i] = ClassUtil.defaultValue(property.getType().getRawClass());
			}
            if (property.getInjectableValueId() != null) {
                if (injectables == null) {
                	injectables = new SettableBeanProperty[len];
                }
                injectables[i] = property;
            }
		}
		defaultValues = defaults;
		injectableProperties = injectables;
	}

	public SettableBeanProperty findProperty(String name) {
		return (SettableBeanProperty) propertiesByName.get(name);
	}

	public DeserializationState createState(JsonParser jp, DeserializationContext ctxt) {
		DeserializationState state = new DeserializationState(jp, ctxt, propertiesByName.size());
		if (injectableProperties != null) {
			state.inject(injectableProperties);
        }
		return state;
	}

	public Object createBean(DeserializationState state) throws IOException {
		// The defaults array, which may be null, is passed to the state to build the argument
		// array.
		Object bean = instantiator.createFromObjectWith(state.getParameters(defaultValues));
		// Buffered values are assigned only after construction, following the linked list through
		// next.
		for (PropertyValue ref = state.buffered(); ref != null; ref = ref.next) {
			ref.assign(bean);
        }
		return bean;
	}

	public Collection getProperties() {
		return propertiesByName.values();
	}

	public void assignDeserializer(SettableBeanProperty property, JsonDeserializer deser) {
		// withValueDeserializer returns a new property object, so it must be put back under the
		// same name to replace the old one.
		property = property.withValueDeserializer(deser);
		propertiesByName.put(property.getName(), property);
		Object defaultValue = deser.getNullValue();
		// Only a non-null null value becomes a default. The array is created on first need with
		// one slot per known property, indexed by the property's index.
		if (defaultValue != null) {
            if (defaultValues == null) {
            	defaultValues = new Object[propertiesByName.size()];
            }
			defaultValues[property.getPropertyIndex()] = defaultValue;
		}
	}

}
