/*
 * Holds an unchangeable pair of strings; the constructor accepts null for either.
 */
package app.ble;

/**
 * Pair of strings.
 */
public final class KeyValue {
    public final String key;
    public final String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
