package com.jalrorel.sdk.license.android;

/**
 * Checks a form field. Kinds: 3 a new login (3-24 letters, digits, '_', '.', '-', '@'),
 * 4 a password (at least 4 characters), 5 any login or password.
 */
final class Validator {
	private final int kind;
	private final boolean required;

	private Validator(final int kind, final boolean required) {
		this.kind = kind;
		this.required = required;
	}

	static Validator create(final int kind, final boolean required) {
		return new Validator(kind, required);
	}

	/** Null when the value is valid, else what is wrong with it. */
	String validate(final String value) {
		// An empty value passes whenever it is not required, whatever the kind.
		if (value == null || value.length() == 0)
			return required ? "required" : null;
		// Kind 4: "abc" is too short and "abcd" passes.
		if (kind == 4 && value.length() < 4)
			return "too short";
		if (kind == 3) {
			if (value.length() < 3 || value.length() > 24)
				return "3-24 characters";
			// isLetterOrDigit accepts letters of any script, so "josé" passes.
			for (int i = 0; i < value.length(); i++)
				if (!Character.isLetterOrDigit(value.charAt(i))
						&& "_.-@".indexOf(value.charAt(i)) < 0)
					return "letters and digits only";
		}
		// Kind 5 and any other kind get only the empty check.
		return null;
	}
}
