package com.jalrorel.sdk.license.android;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.SettableBeanProperty;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import java.io.IOException;

/**
 * The creator of a bean type, as PropertyBasedCreator uses it: Jackson's ValueInstantiator, with the
 * context that its creator properties are read in and the bean is built in.
 */
public final class BeanInstantiator {

	private final ValueInstantiator instantiator;
	private final DeserializationContext context;

	public BeanInstantiator(ValueInstantiator instantiator, DeserializationContext context) {
		this.instantiator = instantiator;
		this.context = context;
	}

	SettableBeanProperty[] getFromObjectArguments() {
		// Read with the context's config; the result lists the creator properties
		// createFromObjectWith expects its args for.
		return instantiator.getFromObjectArguments(context.getConfig());
	}

	Object createFromObjectWith(Object[] args) throws IOException {
		// args must hold the creator property values as laid out by getFromObjectArguments.
		return instantiator.createFromObjectWith(context, args);
	}
}
