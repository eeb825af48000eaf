package app.bridge;

/**
 * The empty settings object handed to NewGenBleController when it is created.
 */
public final class BleConfig {
}
