package com.lorralia.blesdk.wifi;

/**
 * Wi‑Fi 传输流程阶段。
 */
public enum LORRALIAWifiTransferPhase {
    /** 正在连接设备 Wi‑Fi */
    SEARCHING,
    /** 等待连接 */
    WAITING_CONNECT,
    /** 等待用户手动连接 */
    MANUAL_WAIT,
    /** 传输中 */
    TRANSFERRING,
    /** 成功结束 */
    COMPLETED,
    /** 失败 */
    FAILED
}
