package channel;

/**
 * The method-channel result under all its names: what the plugin's actions, the BLE controller
 * and the decode replies each take.
 */
public interface MethodResult extends app.channel.ResultCallback, app.result.ResultCallback {
}
