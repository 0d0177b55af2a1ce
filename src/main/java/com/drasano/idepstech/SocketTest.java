/*
 * Opens a TCP connection on a worker thread and logs whatever text the peer sends until the stream
 * ends, then closes the connection. The host comes from a system property with a built-in default,
 * and the port is fixed at 8888. socket and in are volatile, so disconnect sees the values the
 * worker set, whether it is called from another thread or from the worker's own error path.
 */
package com.drasano.idepstech;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketTest {
    private ExecutorService mThreadPool;
    private volatile Socket socket = null;
    private volatile InputStream in;

    public void connectSocket() {
        // Each call creates a new pool and overwrites the reference to any earlier one.
        mThreadPool = Executors.newCachedThreadPool();
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    socket = new Socket(System.getProperty("idepstech.sockettest.host", "192.168.52.1"), 8888);
                    if (socket.isConnected()) {
                        Log.e("aaa:","socket连接成功");
                        in = socket.getInputStream();
                        // Reads up to 100 bytes at a time and logs only the bytes read.
                        byte[] buf = new byte[100];
                        int n;
                        // read blocks until data arrives. Closing the socket from disconnect makes
                        // it throw, which ends the loop through the catch.
                        while ((n = in.read(buf)) != -1) {
                            Log.w("aaa:", new String(buf, 0, n, "utf-8"));
                            try {
                                // Pauses 100 ms after each chunk before reading again.
                                Thread.sleep(100);
                            } catch (Exception e) {

                            }
                        }
                        in.close();
                        socket.close();
                    }else{
                        Log.e("aaa:","socket连接失败");
                    }
                } catch (IOException e) {
                    Log.e("aaa:","socket连接出错"+e.getMessage());
                    e.printStackTrace();
                    disconnect();
                }
            }
        });
    }


    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
