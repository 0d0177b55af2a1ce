package com.drasano.idepstech.wifi.socket;

import android.os.Handler;
import android.os.Looper;

import com.ipotensic.baselib.utils.DDLog;
import com.drasano.udp.UdpClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The camera's notification channel over UdpClient (port 7080). After connecting it sends the
 * ASCII datagram "hello" and repeats it every KEEP_ALIVE_MS so the camera keeps this sender; each
 * ASCII word the camera sends is dispatched to the OnSocketListener method of the same meaning,
 * on the main thread. A disconnect that shutdown() did not ask for reaches every callback as
 * onConnectError.
 */
public class SocketClient {
    public static final String HELLO = "hello";
    public static final long KEEP_ALIVE_MS = 2000;

    private static volatile SocketClient instance;

    private final List<OnSocketListener> callbacks = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService keepAliveExecutor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> keepAliveTask;

    private final Object stateLock = new Object();
    /**
     * True between connect() and shutdown().
     */
    private boolean wantConnected = false;
    /**
     * True once UdpClient.connect was called and until shutdown() asked UdpClient to disconnect.
     */
    private boolean udpActive = false;
    private boolean connected = false;
    /**
     * Disconnects requested by shutdown() whose onDisconnected has not arrived yet; those are
     * expected and not reported as errors.
     */
    private int pendingDisconnects = 0;

    private final UdpClient.OnUdpSocketListener udpListener = new UdpClient.OnUdpSocketListener() {
        @Override
        public void onConnected() {
            synchronized (stateLock) {
                connected = true;
                if (!wantConnected) {
                    // shutdown() ran before this connect finished (its disconnect may even have
                    // run first), so this socket is closed again.
                    pendingDisconnects++;
                    UdpClient.getInstance().disConnect();
                    return;
                }
            }
            DDLog.i("socket connected");
            startKeepAlive();
        }

        @Override
        public void onDisconnected() {
            boolean reconnect = false;
            boolean error = false;
            synchronized (stateLock) {
                connected = false;
                if (pendingDisconnects > 0) {
                    pendingDisconnects--;
                    // A connect() that came while the shutdown was still running.
                    reconnect = wantConnected && pendingDisconnects == 0;
                } else if (wantConnected) {
                    error = true;
                    udpActive = false;
                    wantConnected = false;
                }
            }
            stopKeepAlive();
            if (reconnect) {
                synchronized (stateLock) {
                    udpActive = true;
                }
                UdpClient.getInstance().connect(udpListener);
            } else if (error) {
                DDLog.w("socket disconnected unexpectedly");
                dispatch(new Dispatch() {
                    @Override
                    public void run(OnSocketListener listener) {
                        listener.onConnectError();
                    }
                });
            }
        }

        @Override
        public void onReceivedData(byte[] data) {
            onReceived(data);
        }
    };

    private SocketClient() {
    }

    public static SocketClient getInstance() {
        if (instance == null) {
            synchronized (SocketClient.class) {
                if (instance == null) {
                    instance = new SocketClient();
                }
            }
        }
        return instance;
    }

    /**
     * Connects unless already connected or connecting.
     */
    public void connect() {
        synchronized (stateLock) {
            wantConnected = true;
            if (udpActive) {
                return;
            }
            udpActive = true;
            if (pendingDisconnects > 0) {
                // The running shutdown's onDisconnected reconnects.
                return;
            }
        }
        UdpClient.getInstance().connect(udpListener);
    }

    /**
     * Stops the keep-alive and closes the UDP socket; the resulting disconnect is not an error.
     */
    public void shutdown() {
        boolean disconnect;
        synchronized (stateLock) {
            wantConnected = false;
            disconnect = udpActive;
            if (disconnect) {
                udpActive = false;
                pendingDisconnects++;
            }
        }
        stopKeepAlive();
        if (disconnect) {
            UdpClient.getInstance().disConnect();
        }
    }

    public boolean isConnected() {
        synchronized (stateLock) {
            return connected && wantConnected;
        }
    }

    public void addCallback(OnSocketListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (callbacks) {
            if (!callbacks.contains(listener)) {
                callbacks.add(listener);
            }
        }
    }

    public void removeCallback(OnSocketListener listener) {
        synchronized (callbacks) {
            callbacks.remove(listener);
        }
    }

    private synchronized void startKeepAlive() {
        if (keepAliveTask != null) {
            keepAliveTask.cancel(false);
        }
        // The first "hello" goes out at once.
        keepAliveTask = keepAliveExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                UdpClient.getInstance().sendData(HELLO.getBytes(StandardCharsets.US_ASCII));
            }
        }, 0, KEEP_ALIVE_MS, TimeUnit.MILLISECONDS);
    }

    private synchronized void stopKeepAlive() {
        if (keepAliveTask != null) {
            keepAliveTask.cancel(false);
            keepAliveTask = null;
        }
    }

    /**
     * Maps one datagram (an ASCII word, surrounding whitespace ignored) to its callback.
     */
    private void onReceived(byte[] data) {
        if (data == null) {
            return;
        }
        synchronized (stateLock) {
            if (!wantConnected) {
                return;
            }
        }
        String word = new String(data, StandardCharsets.US_ASCII).trim();
        Dispatch d;
        switch (word) {
            case "heartbeat":
                d = new Dispatch() {
                    @Override
                    public void run(OnSocketListener l) {
                        l.onNotifyNormalHeartbeat();
                    }
                };
                break;
            case "lowpower_heartbeat":
                d = new Dispatch() {
                    @Override
                    public void run(OnSocketListener l) {
                        l.onNotifyLowPowerHeartbeat();
                    }
                };
                break;
            case "lowpower_warning":
                d = new Dispatch() {
                    @Override
                    public void run(OnSocketListener l) {
                        l.onNotifyLowPowerWarring();
                    }
                };
                break;
            case "detached":
                d = new Dispatch() {
                    @Override
                    public void run(OnSocketListener l) {
                        l.onNotifyCameraDetached();
                    }
                };
                break;
            case "take_photo":
                d = new Dispatch() {
                    @Override
                    public void run(OnSocketListener l) {
                        l.onNotifyTakePhoto();
                    }
                };
                break;
            case "record":
                d = new Dispatch() {
                    @Override
                    public void run(OnSocketListener l) {
                        l.onNotifyRecord();
                    }
                };
                break;
            case "zoom_in":
                d = new Dispatch() {
                    @Override
                    public void run(OnSocketListener l) {
                        l.onNotifyScaleToBig();
                    }
                };
                break;
            case "zoom_out":
                d = new Dispatch() {
                    @Override
                    public void run(OnSocketListener l) {
                        l.onNotifyScaleToSmall();
                    }
                };
                break;
            case "resolution_changed":
                d = new Dispatch() {
                    @Override
                    public void run(OnSocketListener l) {
                        l.onNotifyChangeResolution();
                    }
                };
                break;
            default:
                DDLog.w("unknown udp message: " + word);
                return;
        }
        dispatch(d);
    }

    /**
     * Calls every registered callback on the main thread (a copy of the list, so callbacks may
     * remove themselves).
     */
    private void dispatch(final Dispatch d) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<OnSocketListener> copy;
                synchronized (callbacks) {
                    copy = new ArrayList<>(callbacks);
                }
                for (OnSocketListener listener : copy) {
                    d.run(listener);
                }
            }
        });
    }

    private interface Dispatch {
        void run(OnSocketListener listener);
    }

    public interface OnSocketListener {
        void onConnectError();

        void onNotifyScaleToBig();

        void onNotifyScaleToSmall();

        void onNotifyChangeResolution();

        void onNotifyTakePhoto();

        void onNotifyRecord();

        void onNotifyNormalHeartbeat();

        void onNotifyCameraDetached();

        void onNotifyLowPowerHeartbeat();

        void onNotifyLowPowerWarring();
    }
}
