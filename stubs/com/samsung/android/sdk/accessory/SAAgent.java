// Stand-in for the Samsung Accessory SDK's SAAgent: the service a watch connects to, in-process.
// Accepting a request makes the agent's socket class (an inner class of the agent) and joins it to the peer.
package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.util.Log;

public abstract class SAAgent extends Service {
    public static final int CONNECTION_SUCCESS = 0;

    private final String mName;
    private final Class<? extends SASocket> mSocketClass;

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        mName = name;
        mSocketClass = socketClass;
    }

    protected abstract void onServiceConnectionRequested(SAPeerAgent peerAgent);

    protected abstract void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int result);

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        Log.e(mName, errorMessage + " (" + errorCode + ")");
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        SASocket socket;
        try {
            socket = mSocketClass.getDeclaredConstructor(mSocketClass.getEnclosingClass()).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(mName + ": cannot make " + mSocketClass.getName(), e);
        }
        peerAgent.connect(socket);
        onServiceConnectionResponse(peerAgent, socket, CONNECTION_SUCCESS);
    }
}
