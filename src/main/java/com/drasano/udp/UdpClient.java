/*
 * Keeps one process-wide UDP link to the camera host on port 7080 and runs all socket work on a
 * cached thread pool. connect() opens and connects a socket under the lock, reports the outcome to
 * the listener and, on success, starts a loop that hands each received datagram to the listener as
 * a copy sized to its length. sendData() queues a send only while connected, and disConnect()
 * clears the flag, closes the socket and reports the disconnection. Every callback goes to
 * whichever listener was set last.
 */
package com.drasano.udp;

import androidx.annotation.NonNull;

import com.ipotensic.baselib.okhttp.RequestClient;
import com.ipotensic.baselib.utils.DDLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UdpClient {

    private static volatile UdpClient instance;

    /**
     * Taken from RequestClient when the single instance is built and fixed for its lifetime.
     */
    private final String IP = RequestClient.getCameraHost();
    private final int PORT = 7080;

    private DatagramSocket udpSocket;
    private DatagramPacket receivePacket;
    private OnUdpSocketListener socketListener;
    private volatile boolean isConnected = false;

    /**
     * 65535 bytes holds any UDP datagram payload; the read loop reuses this one buffer.
     */
    private byte[] readBytes = new byte[65535];

    /**
     * Guards connect and disconnect so that socket creation and closing do not interleave.
     */
    private final byte[] lock = new byte[1];

    private InetAddress ipAddress = null;

    private ExecutorService threadPool = Executors.newCachedThreadPool();

    private UdpClient() {
    }

    /**
     * Double-checked lazy creation; instance is volatile, so other threads see the fully built
     * object.
     */
    public static UdpClient getInstance() {

        if (instance == null) {
            synchronized (UdpClient.class) {
                if (instance == null) {
                    return instance = new UdpClient();
                }
            }
        }

        return instance;
    }

    public void connect(@NonNull OnUdpSocketListener socketListener) {

        this.socketListener = socketListener;

        // When already connected, the listener is still replaced but no new connect task is
        // queued.
        if (isConnected) {
            return;
        }

        threadPool.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    synchronized (lock) {
                        // An earlier connect task may have connected since this one was queued.
                        if (isConnected) {
                            return;
                        }

                        DDLog.w("connect:   " + IP + ":" + PORT);

                        ipAddress = InetAddress.getByName(IP);

                        // Created unbound; connect() then binds it to an ephemeral local port and
                        // fixes the peer, so receive only accepts datagrams from the camera.
                        udpSocket = new DatagramSocket(null);

                        udpSocket.connect(ipAddress, PORT);

                        isConnected = udpSocket.isConnected();

                        if (isConnected) {
                            socketListener.onConnected();

                            DDLog.w("udp连接成功");

                            startRead();

                        } else {
                            socketListener.onDisconnected();
                            DDLog.w("udp连接失败");
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as an unknown host, leaves the client disconnected and
                    // notifies the listener.
                    isConnected = false;
                    socketListener.onDisconnected();
                }
            }
        });
    }

    private void startRead() {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The loop ends once disConnect clears the flag; closing the socket makes a
                // blocked receive throw, which is logged before the flag is checked again.
                while (isConnected) {

                    try {
                        DDLog.w("开始接收udp数据");

                        receivePacket = new DatagramPacket(readBytes, readBytes.length);

                        udpSocket.receive(receivePacket);

                        if (null == receivePacket.getData()) {
                            DDLog.w("没有udp数据");
                            continue;
                        }

                        int dataSize = receivePacket.getLength();
                        // Only the received bytes are copied out of the reused buffer, e.g. a
                        // 512-byte datagram yields a 512-byte array.
                        byte[] data = Arrays.copyOf(readBytes, dataSize);

                        socketListener.onReceivedData(data);
                    } catch (Exception e) {
                        DDLog.e("接收udp数据失败:" + e.getMessage());
                    }
                }
            }
        });
    }

    public void sendData(byte[] data) {

        // Sends are dropped silently while disconnected.
        if (!isConnected) {
            return;
        }

        threadPool.execute(new Runnable() {

            @Override
            public void run() {

                try {
                    DatagramPacket sendPacket = new DatagramPacket(data, data.length, ipAddress, PORT);

                    udpSocket.send(sendPacket);
                } catch (Exception e) {
                    DDLog.e("发送udp数据失败:" + e.getMessage());
                }
            }
        });
    }

    public void disConnect() {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Uses the same lock as connect, so a disconnect queued behind a connect waits for
                // that connect to finish.
                synchronized (lock) {

                    isConnected = false;

                    if (null != udpSocket) {
                        udpSocket.close();
                        udpSocket = null;
                    }

                    socketListener.onDisconnected();
                }
            }
        });
    }

    public void setSocketListener(OnUdpSocketListener socketListener) {
        this.socketListener = socketListener;
    }

    public interface OnUdpSocketListener {
        void onConnected();

        void onDisconnected();

        void onReceivedData(byte[] data);
    }
}
