/*
 * Carries the state of one upgrade through download, preparation, transfer and verification, and
 * is the value passed to OTACallback.onStatusChanged. Status names the current stage, and
 * ErrorCode gives the reason for a failure. The progress and byte fields are shared by the
 * download and transfer stages. Both DOWNLOAD_FAILED and FAILED count as failed. IDLE,
 * DOWNLOAD_SUCCESS, SUCCESS and CANCELLED count as neither failed nor in progress.
 */
package com.lorralia.blesdk.ota;

/**
 * OTA升级响应
 */
public class OTAResponse {

    // ==================== 状态码 ====================

    public enum Status {
        /** 初始/待机 */
        IDLE,

        /** 下载中 */
        DOWNLOADING,

        /** 下载成功 */
        DOWNLOAD_SUCCESS,

        /** 下载失败 */
        DOWNLOAD_FAILED,

        /** 准备中 */
        PREPARING,

        /** 传输中 */
        TRANSFERRING,

        /** 校验中 */
        VERIFYING,

        /** 升级成功 */
        SUCCESS,

        /** 升级失败 */
        FAILED,

        /** 已取消 */
        CANCELLED
    }

    // ==================== 错误码 ====================

    public enum ErrorCode {
        /**
         * Each constant has a fixed integer code. Codes 9 to 98 are unassigned, so fromCode maps
         * them to UNKNOWN.
         */
        NONE(0),
        DOWNLOAD_FAILED(1),
        MD5_MISMATCH(2),
        FILE_NOT_FOUND(3),
        DEVICE_DISCONNECTED(4),
        TRANSFER_FAILED(5),
        VERIFY_FAILED(6),
        TIMEOUT(7),
        CANCELLED(8),
        UNKNOWN(99);

        public final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        /**
         * Linear scan over every constant. A code with no match, such as 42 or a negative value,
         * returns UNKNOWN rather than null or an exception.
         */
        public static ErrorCode fromCode(int code) {
            for (ErrorCode ec : values()) {
                if (ec.code == code) {
                    return ec;
                }
            }
            return UNKNOWN;
        }

        public int getCode() { return code; }
    }

    // ==================== 字段 ====================

    public Status status = Status.IDLE;
    public ErrorCode errorCode = ErrorCode.NONE;

    // 下载/传输进度（复用同一字段）
    public int progress = 0;          // 0-100
    /**
     * Byte counts are stored as given, with no clamping and no check against totalBytes.
     */
    public long transferredBytes;     // 已下载/已传输字节
    public long totalBytes;           // 总字节

    // 请求信息
    public OTARequest request;

    // 下载文件路径
    public String filePath;

    // 文件大小
    public long fileSize;

    // 错误信息
    public String errorMessage;

    public OTAResponse() {
    }

    /**
     * Calls this() so the default field values are in place, then stores the request as given,
     * without a null check.
     */
    public OTAResponse(OTARequest request) {
        this();
        this.request = request;
    }

    // ==================== 状态判断 ====================

    public boolean isSuccess() {
        return status == Status.SUCCESS;
    }

    /**
     * A download failure counts as failed even though it has its own status, while CANCELLED does
     * not.
     */
    public boolean isFailed() {
        return status == Status.FAILED || status == Status.DOWNLOAD_FAILED;
    }

    public boolean isInProgress() {
        return status == Status.DOWNLOADING || status == Status.PREPARING
                || status == Status.TRANSFERRING || status == Status.VERIFYING;
    }

    // ==================== Getter / Setter ====================

    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }

    public ErrorCode getErrorCode() { return errorCode; }
    public void setErrorCode(ErrorCode errorCode) { this.errorCode = errorCode; }

    /**
     * The setter below clamps into 0..100, so 150 is stored as 100 and -5 as 0. The public field
     * can still be written directly without clamping.
     */
    public int getProgress() { return progress; }

    /**
     * 设置进度 (0-100)
     */
    public void setProgress(int progress) { this.progress = Math.max(0, Math.min(100, progress)); }

    public long getTransferredBytes() { return transferredBytes; }
    public void setTransferredBytes(long bytes) { this.transferredBytes = bytes; }

    public long getTotalBytes() { return totalBytes; }
    public void setTotalBytes(long bytes) { this.totalBytes = bytes; }

    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

    public OTARequest getRequest() { return request; }
    public void setRequest(OTARequest request) { this.request = request; }

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }

    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }
}
