package com.jalrorel.sdk.license.android;

import java.io.IOException;

final class agy extends alf {
	public agy() {
		super(byte[].class);
	}

	private final byte[] c(hf jp, bp ctxt) throws IOException {
		if (jp.H() == agz.VALUE_STRING && ctxt.a(abr.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT) && jp.f().length() == 0) {
			return null;
		}
		if (!ctxt.a(abr.ACCEPT_SINGLE_VALUE_AS_ARRAY)) {
			throw ctxt.b(q);
		}
		agz token = jp.H();
		byte converted;
		if (token == agz.VALUE_NUMBER_INT || token == agz.VALUE_NUMBER_FLOAT) {
			converted = jp.K();
		} else {
			if (token != agz.VALUE_NULL) {
				throw ctxt.b(q.getComponentType());
			}
			converted = 0;
		}
		return new byte[] { converted };
	}

	@Override
	public byte[] b(hf jp, bp ctxt) throws IOException {
		agz token = jp.H();
		byte[] array;
		if (token == agz.VALUE_STRING) {
			array = jp.a(ctxt.c());
		} else {
			if (token == agz.VALUE_EMBEDDED_OBJECT) {
				final Object embedded = jp.s();
				if (embedded == null) {
					return null;
				}
				if (embedded instanceof byte[]) {
					return (byte[])embedded;
				}
			}
			if (jp.J()) {
				final rq buffer = ctxt.h().b();
				byte[] chunk = (byte[])buffer.a();
				int n = 0;
				while (true) {
					final agz next = jp.b();
					if (next == agz.END_ARRAY) {
						break;
					}
					byte value;
					if (next == agz.VALUE_NUMBER_INT || next == agz.VALUE_NUMBER_FLOAT) {
						value = jp.K();
					} else {
						if (next != agz.VALUE_NULL) {
							throw ctxt.b(q.getComponentType());
						}
						value = 0;
					}
					int n2 = n;
					if (n >= chunk.length) {
						chunk = (byte[]) buffer.a(chunk, n);
						n2 = 0;
					}
					n = n2 + 1;
					chunk[n2] = value;
				}
				array = (byte[])buffer.b(chunk, n);
			} else {
				array = this.c(jp, ctxt);
			}
		}
		return array;
	}
}
