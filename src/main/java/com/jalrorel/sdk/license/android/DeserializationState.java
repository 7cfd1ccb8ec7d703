package com.jalrorel.sdk.license.android;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.SettableBeanProperty;
import com.fasterxml.jackson.databind.deser.impl.PropertyValue;
import com.fasterxml.jackson.databind.deser.impl.PropertyValueBuffer;

/**
 * The creator arguments of one bean while it is read (Jackson's PropertyValueBuffer). Arguments
 * that were not read are filled when the bean is built: injectable ones from the context's
 * injectable values, the others from PropertyBasedCreator's defaults.
 */
public final class DeserializationState extends PropertyValueBuffer {

	private SettableBeanProperty[] injectables;

	DeserializationState(JsonParser jp, DeserializationContext ctxt, int paramCount) {
		// null: no object id reader.
		super(jp, ctxt, paramCount, null);
	}

	void inject(SettableBeanProperty[] injectables) {
		this.injectables = injectables;
	}

	/**
	 * defaults, if given, must be at least as long as the parameters.
	 */
	Object[] getParameters(Object[] defaults) throws JsonMappingException {
		// Only slots still null are filled, so a value that was read always wins.
		for (int i = 0; i < _creatorParameters.length; i++) {
			if (_creatorParameters[i] != null) {
				continue;
			}
			// An injectable parameter takes its value from the context, even if a default exists.
			if (injectables != null && injectables[i] != null) {
				SettableBeanProperty property = injectables[i];
				_creatorParameters[i] = _context.findInjectableValue(property.getInjectableValueId(), property, null);
			} else if (defaults != null) {
				_creatorParameters[i] = defaults[i];
			}
		}
		return _creatorParameters;
	}

	@Override
	protected PropertyValue buffered() {
		// Redeclared here so classes of this package can reach the buffered values.
		return super.buffered();
	}
}
