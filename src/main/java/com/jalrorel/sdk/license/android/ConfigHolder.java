/*
 * Holds a three-slot shared array whose slot 1 gets a Settings2 when the class loads. getValue
 * returns slot 0 as text only when a Settings2 check on slots 1 and 2 passes, and null otherwise.
 */
package com.jalrorel.sdk.license.android;

final class ConfigHolder {

	protected static final Object values = new Object[3];

	static {
		((Object[]) ConfigHolder.values)[1] = new Settings2("", false, 5, 3);
	}

	ConfigHolder() {
		this((byte) 0);
	}

	private ConfigHolder(byte unused) {
		Entity.slots[2] = new byte[8];
	}

	protected static String getValue(int randomValue, int key) {
		if (Settings2.access$2100((Settings2) ((Object[]) ConfigHolder.values)[1],
				((Object[]) ConfigHolder.values)[2])) {
			return "" + ((Object[]) ConfigHolder.values)[0];
		}
		return null;
	}

}
