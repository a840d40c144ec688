// Stand-in for the Samsung Accessory SDK's SASocket: one connection between the agent and a peer (the watch).
// send() hands the bytes to the connected peer.
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
    private final String mName;
    volatile SAPeerAgent mPeer = null;

    protected SASocket(String name) {
        mName = name;
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);

    public void send(int channelId, byte[] data) throws IOException {
        SAPeerAgent peer = mPeer;
        if (peer == null) {
            throw new IOException(mName + " is not connected");
        }
        peer.receive(channelId, data);
    }
}
