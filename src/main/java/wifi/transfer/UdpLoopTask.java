/*
 * Kind 0 runs a UdpTransport's blocking receive loop; any other kind, posted once the handshake is
 * confirmed, asks the transfer manager to resume from its offset. The loop resends the handshake
 * until it is confirmed and watches the transport counter for a soft resync. It hands data
 * datagrams to enqueue and posts progress to the transport's handler. On exit it calls
 * injectPoison, waits for the write thread, then posts a TransferEventTask with the end reason.
 */
package wifi.transfer;

import android.os.SystemClock;
import android.util.Log;

import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

/**
 * kind 0:UDP 接收循环;其他:握手确认后发送 0x07 续传请求。
 */
public final class UdpLoopTask implements Runnable {
    public final int kind;
    public final UdpTransport manager;

    public UdpLoopTask(UdpTransport manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                UdpTransport udpTransport = this.manager;
                // At 65536 bytes the buffer holds any UDP datagram whole; the same buffer is
                // reused for every receive.
                byte[] buffer = new byte[65536];
                // Snapshot of the counter; a later change to it signals a soft resync.
                int token = udpTransport.counter.get();
                // 结束原因:1 正常退出,2 Exception,3 其他 Throwable
                int endReason = 3;
                try {
                    try {
                        int retries = 0;
                        long lastHandshakeMs = 0;
                        long lastStatsMs = 0;
                        while (udpTransport.running) {
                            int current = udpTransport.counter.get();
                            // A changed counter restarts the handshake: confirmation is cleared
                            // and the retry state is reset, so the next pass sends at once.
                            if (current != token) {
                                udpTransport.handshakeConfirmed = false;
                                Log.d("LORRALIA_UDP", "ioLoop apply softResync token=" + current);
                                retries = 0;
                                lastHandshakeMs = 0;
                                token = current;
                            }
                            // At most 15 handshakes per token, spaced at least 2000 ms apart;
                            // after that the loop keeps receiving without sending more.
                            if (!udpTransport.handshakeConfirmed && retries < 15) {
                                long now = SystemClock.elapsedRealtime();
                                if (retries == 0 || now - lastHandshakeMs >= 2000) {
                                    udpTransport.sendHandshake();
                                    retries++;
                                    lastHandshakeMs = now;
                                }
                            }
                            DatagramPacket packet = new DatagramPacket(buffer, 65536);
                            int len;
                            try {
                                udpTransport.socket.receive(packet);
                                len = packet.getLength();
                            } catch (SocketTimeoutException e) {
                                udpTransport.updateBufferSize();
                                continue;
                            }
                            if (len > 0) {
                                // Only before confirmation is a 4-byte datagram equal to
                                // magicBytes taken as the handshake reply and kept from
                                // enqueue. After confirmation the same bytes count as data.
                                if (len == 4 && !udpTransport.handshakeConfirmed) {
                                    byte[] magic = UdpTransport.magicBytes;
                                    if (buffer[0] == magic[0] && buffer[1] == magic[1] && buffer[2] == magic[2] && buffer[3] == magic[3]) {
                                        udpTransport.handshakeConfirmed = true;
                                        Log.d("LORRALIA_UDP", "handshake confirmed port=" + udpTransport.port);
                                        // The resume request is posted to the handler instead of
                                        // being sent from the receive thread.
                                        udpTransport.handler.post(new UdpLoopTask(udpTransport, 1));
                                        continue;
                                    }
                                }
                                udpTransport.enqueue(buffer, len);
                                long now2 = System.currentTimeMillis();
                                // Stats are posted at most every 500 ms and only after a data
                                // packet, so an idle link posts no progress.
                                if (now2 - lastStatsMs >= 500) {
                                    long total = udpTransport.totalBytes.get();
                                    udpTransport.handler.post(new TransferEventTask(udpTransport, total, 0));
                                    udpTransport.updateBufferSize();
                                    lastStatsMs = now2;
                                }
                            }
                        }
                        // Reached only when running turns false, which counts as a normal exit.
                        endReason = 1;
                    } catch (Exception e2) {
                        // An exception after running is cleared is treated as part of shutdown and
                        // not logged.
                        if (udpTransport.running) {
                            Log.d("LORRALIA_UDP", "ioLoop error", e2);
                        }
                        endReason = 2;
                    }
                } finally {
                    // The end event is posted only after the writer thread has finished or the
                    // 10000 ms wait has run out.
                    udpTransport.injectPoison();
                    Thread writer = udpTransport.writeThread;
                    if (writer != null) {
                        try {
                            writer.join(10000);
                        } catch (InterruptedException e3) {
                            // Restores the interrupt flag instead of swallowing it.
                            Thread.currentThread().interrupt();
                        }
                    }
                    long total2 = udpTransport.totalBytes.get();
                    udpTransport.handler.post(new TransferEventTask(udpTransport, total2, endReason));
                    Log.d("LORRALIA_UDP", "ioLoop ended total=" + total2 + " port=" + udpTransport.port);
                }
                return;
            }
            default:
                TransferErrorDispatcher d = this.manager.session;
                // Without a session, the confirmation triggers no resume request.
                if (d != null) {
                    Log.d("LORRALIA_WIFI_MGR", "UDP handshake confirmed, send 0x07 offset=" + d.manager.resumeOffset);
                    LORRALIAWifiTransferManager transferManager = d.manager;
                    transferManager.sendOffsetRequest(transferManager.resumeOffset);
                    return;
                }
                return;
        }
    }
}
