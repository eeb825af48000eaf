package wifi.transfer;

public enum TransportType {
    /**
     * Declaration order fixes each ordinal; reordering constants changes ordinal values.
     */
    NET_PAYLOAD,
    /** TCP 传输。 */
    STANDARD_TCP,
    /** UDP 传输。 */
    UDP
}
