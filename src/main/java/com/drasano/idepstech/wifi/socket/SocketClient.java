/*
 * Keeps one UDP link to the camera open and turns the words it receives into listener calls.
 * connect and shutdown set wanted and count requested disconnects in closing. The UdpClient
 * listener checks both under the instance lock: a connect made while a disconnect is still pending
 * waits for the last onDisconnected, and a connection that completes after shutdown is closed at
 * once. The keep-alive runs from onConnected until a shutdown or disconnect, and words are passed
 * on only while wanted is true.
 */
package com.drasano.idepstech.wifi.socket;

import android.os.Handler;
import android.os.Looper;

import com.drasano.udp.UdpClient;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The camera's notification channel over UdpClient (port 7080). Once connected it sends "hello"
 * every 2 s so the camera keeps this sender; each word the camera sends reaches the callbacks'
 * method of that meaning on the main thread. A disconnect shutdown() did not ask for is reported
 * as onConnectError.
 */
public class SocketClient {
    private static final SocketClient instance = new SocketClient();

    private final List<OnSocketListener> callbacks = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs only the keep-alive sends, one at a time, off the main thread.
     */
    private final ScheduledExecutorService keepAlive = Executors.newSingleThreadScheduledExecutor();
    /**
     * Null when no keep-alive is scheduled; set in onConnected and cleared by stopKeepAlive, both
     * under the instance lock.
     */
    private ScheduledFuture<?> keepAliveTask;
    /** True between connect() and shutdown(). */
    private boolean wanted;
    /** Disconnects asked for whose onDisconnected has not come yet (UdpClient runs tasks out of order). */
    private int closing;

    private final UdpClient.OnUdpSocketListener udpListener = new UdpClient.OnUdpSocketListener() {
        @Override
        public void onConnected() {
            synchronized (SocketClient.this) {
                if (!wanted) { // shut down while connecting
                    // Counting this disconnect makes its onDisconnected be swallowed instead of
                    // reported as an error.
                    closing++;
                    UdpClient.getInstance().disConnect();
                    return;
                }
                // A delay of 0 sends the first hello at once; with a fixed delay, the 2 s gap runs
                // from the end of each send, so a slow send causes no burst.
                keepAliveTask = keepAlive.scheduleWithFixedDelay(() -> UdpClient.getInstance()
                        .sendData("hello".getBytes(StandardCharsets.US_ASCII)), 0, 2000, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public void onDisconnected() {
            synchronized (SocketClient.this) {
                // Stopped in every branch, so no hello goes out on a closed link.
                stopKeepAlive();
                // Example: shutdown sets closing to 1, then connect sets wanted but does not
                // connect; this onDisconnected lowers closing to 0 and reconnects with the same
                // listener.
                if (closing > 0) {
                    // A connect() that came while closing reconnects now.
                    if (--closing == 0 && wanted) {
                        UdpClient.getInstance().connect(this);
                    }
                    return;
                }
                if (!wanted) {
                    return;
                }
                // A drop nobody asked for: clearing wanted lets a later connect() start afresh and
                // reports the error once.
                wanted = false;
            }
            dispatch(OnSocketListener::onConnectError);
        }

        @Override
        public void onReceivedData(byte[] data) {
            // trim strips surrounding whitespace such as a newline, so the word can match the
            // cases in onReceived.
            onReceived(new String(data, StandardCharsets.US_ASCII).trim());
        }
    };

    public static SocketClient getInstance() {
        return instance;
    }

    /**
     * Connects unless already connected or connecting.
     */
    public synchronized void connect() {
        // A second connect while wanted does nothing; while closing is above zero, the reconnect
        // is left to onDisconnected.
        if (!wanted) {
            wanted = true;
            if (closing == 0) {
                UdpClient.getInstance().connect(udpListener);
            }
        }
    }

    public synchronized void shutdown() {
        // Without an earlier connect this does nothing, so closing counts only disconnects that
        // were asked for.
        if (wanted) {
            wanted = false;
            closing++;
            stopKeepAlive();
            UdpClient.getInstance().disConnect();
        }
    }

    public void addCallback(OnSocketListener listener) {
        // Removing first keeps a single entry per listener and moves it to the end of the call
        // order.
        callbacks.remove(listener);
        callbacks.add(listener);
    }

    public void removeCallback(OnSocketListener listener) {
        callbacks.remove(listener);
    }

    private void stopKeepAlive() {
        if (keepAliveTask != null) {
            // false lets a hello already being sent finish instead of interrupting it.
            keepAliveTask.cancel(false);
            keepAliveTask = null;
        }
    }

    private void onReceived(String word) {
        Consumer<OnSocketListener> call;
        switch (word) {
            case "heartbeat": call = OnSocketListener::onNotifyNormalHeartbeat; break;
            case "lowpower_heartbeat": call = OnSocketListener::onNotifyLowPowerHeartbeat; break;
            case "lowpower_warning": call = OnSocketListener::onNotifyLowPowerWarring; break;
            case "detached": call = OnSocketListener::onNotifyCameraDetached; break;
            case "take_photo": call = OnSocketListener::onNotifyTakePhoto; break;
            case "record": call = OnSocketListener::onNotifyRecord; break;
            case "zoom_in": call = OnSocketListener::onNotifyScaleToBig; break;
            case "zoom_out": call = OnSocketListener::onNotifyScaleToSmall; break;
            case "resolution_changed": call = OnSocketListener::onNotifyChangeResolution; break;
            default: return;
        }
        // Checked under the lock, so words that arrive after shutdown are dropped.
        synchronized (this) {
            if (wanted) {
                dispatch(call);
            }
        }
    }

    private void dispatch(Consumer<OnSocketListener> call) {
        // The list is read when the post runs, so a listener removed before then is not called.
        mainHandler.post(() -> callbacks.forEach(call));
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
