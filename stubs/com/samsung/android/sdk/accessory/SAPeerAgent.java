// Stand-in for the Samsung Accessory SDK's SAPeerAgent, playing the watch: it asks an agent to connect,
// sends commands to the agent's socket, keeps what it receives on each channel, and can drop the connection.
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SAPeerAgent {
    public static final int CONNECTION_LOST_PEER_DISCONNECTED = 1;

    private SASocket mSocket = null;
    private final Map<Integer, List<String>> mReceived = new HashMap<>();

    public void requestServiceConnection(SAAgent agent) {
        agent.onServiceConnectionRequested(this);
    }

    void connect(SASocket socket) {
        mSocket = socket;
        socket.mPeer = this;
    }

    public boolean isConnected() {
        return mSocket != null;
    }

    public void send(int channelId, byte[] data) throws IOException {
        if (mSocket == null) {
            throw new IOException("not connected");
        }
        mSocket.onReceive(channelId, data);
    }

    synchronized void receive(int channelId, byte[] data) {
        mReceived.computeIfAbsent(channelId, id -> new ArrayList<>()).add(new String(data));
        notifyAll();
    }

    // what arrived on the channel, after waiting up to timeoutMs for at least count messages
    public synchronized List<String> received(int channelId, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        List<String> messages = mReceived.computeIfAbsent(channelId, id -> new ArrayList<>());
        while (messages.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return new ArrayList<>(messages);
    }

    public void disconnect() {
        SASocket socket = mSocket;
        mSocket = null;
        if (socket != null) {
            socket.mPeer = null;
            socket.onServiceConnectionLost(CONNECTION_LOST_PEER_DISCONNECTED);
        }
    }
}
