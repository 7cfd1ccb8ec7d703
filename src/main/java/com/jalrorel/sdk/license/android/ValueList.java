package com.jalrorel.sdk.license.android;

public abstract class ValueList implements ValueSource {

    protected String[] values = null;
    private String caption = null;
    protected String defaultValue = null;

    @Override
    public boolean hasValues() {
        return this.values != null;
    }

    // Index 9999 refers to the default value
    @Override
    public boolean isSet(int index) {
        boolean yes = true;
        try {
            if (index != 9999) {
                if (this.values == null || this.values[index] == null) {
                    yes = false;
                }
            } else if (this.defaultValue == null) {
                yes = false;
            }
        } catch (Exception e) {
            yes = false;
        }
        return yes;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    protected String[] getValues() {
        return this.values;
    }

    protected void clearValues() {
        this.values = null;
    }

    protected void clearDefault() {
        this.defaultValue = null;
    }

    protected boolean loadValues(String key) {
        this.values = parseValues(key);
        return this.values != null;
    }

    protected String[] parseValues(String key) {
        if (key != null) {
            String list = Stats.getValue(key);
            if (list != null) {
                try {
                    String[] array = SdkHelper.splitString(list, ',');
                    int count = 0;
                    for (int i = 0; i < array.length; i++) {
                        if (array[i] == null || array[i].length() <= 0) {
                            array[i] = null;
                        } else {
                            count++;
                        }
                    }
                    if (count > 0) {
                        return array;
                    }
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    protected int indexOf(String value) {
        try {
            if (this.defaultValue != null && this.defaultValue.equals(value)) {
                return 9999;
            }
            for (int a = 0; a < this.values.length; a++) {
                if (value.equals(this.values[a])) {
                    return a;
                }
            }
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    protected boolean loadDefault(String key) {
        this.defaultValue = Stats.getValue(key);
        return this.defaultValue != null;
    }

    /** A form field: its label, value (as entered, once answered) and input rules. */
    public static final class Item {
        public final String label;
        public String value;
        public final boolean editable, password;
        public final Object extra;
        public final Validator validator;
        public final int maxSize;

        public Item(String label, String value, boolean editable, boolean password,
                Object extra, Validator validator, int maxSize) {
            this.label = label;
            this.value = value;
            this.editable = editable;
            this.password = password;
            this.extra = extra;
            this.validator = validator;
            this.maxSize = maxSize;
        }
    }
}
