package app.bridge;

/**
 * Settings handed to NewGenBleController when it is created; the controller reads none of them
 * yet.
 */
public final class BleConfig {
}
