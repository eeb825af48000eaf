package app.codec;

/**
 * A method-channel result, as the Bluetooth plugin's actions hold it; they answer through
 * app.channel.ResultCallback, which is one.
 */
public interface DecodeResult {
}
