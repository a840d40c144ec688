/*
 * Runs as an accessory SDK agent that accepts a connection from a remote peer and lets it control
 * the camera. onCreate initializes the SDK, records the instance in statics and shows a foreground
 * notification on Android O and later. JSON commands arrive in ServiceConnection.onReceive and are
 * dispatched to CameraActivity to launch, take, hide, toggle flash or change preview speed; each
 * gets a JSON reply on channel 1305. Preview JPEGs flow the other way: PreviewHandler sends them
 * to MessageReceiver, which Base64-encodes them with camera state into JSON for the same socket.
 * Both kinds of message are sent from new threads that read the current socket from
 * mConnectionHandler.
 */
package org.ralverex.tizencameraservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.os.ResultReceiver;
import android.util.Base64;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;

import org.json.JSONObject;

public class ProviderService extends SAAgent {
    /**
     * Intent extra key, shared with PreviewHandler, under which camera_show passes the
     * ResultReceiver for preview frames.
     */
    public static final String PICTURE_RECEIVER = "PICTURE_RECEIVER";

    public static final String PICTURE_JPEG = "PICTURE_JPEG";
    /**
     * Same value as Activity.RESULT_OK; MessageReceiver only forwards results carrying this code.
     */
    public static final int RESULT_OK = -1;

    /**
     * Channel used for every reply and every preview frame sent to the peer.
     */
    static final int TIZENPROVIDER_CHANNEL_ID = 1305;
    static final String TAG = "ralveRex Camera";

    /**
     * Static handles set in onCreate so other classes can reach the running service and its
     * receiver; onDestroy clears me but leaves mReceiver set.
     */
    static ProviderService me = null;
    static MessageReceiver mReceiver = null;

    public ProviderService() {
        // The name and socket class passed here make the SDK create ServiceConnection instances
        // for incoming connections.
        super("TizenCamera", ServiceConnection.class);
    }

    public void onCreate() {
        super.onCreate();

        me = this;
        mService = this;

        // A new receiver for each service instance; camera_show puts it in the launch intent, and
        // PreviewHandler falls back to it when the intent lacks one.
        mReceiver = new MessageReceiver();

        SA mAccessory = new SA();
        // SA.initialize throws SsdkUnsupportedException when the device or library cannot run the
        // SDK; any other exception stops the service. showIcon runs afterwards in every case.
        try {
            mAccessory.initialize(this);
            serviceActive( true );
        } catch (SsdkUnsupportedException e) {
            // try to handle SsdkUnsupportedException
            if (processUnsupportedException(e)) {
                serviceActive( false );
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            serviceActive( false );
            stopSelf();
        }
        showIcon();
    }

    private void showIcon() {
        // Channels and foreground state are only used from Android O on; earlier versions get no
        // notification. Notification id 1 is what hideIcon later removes via stopForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "ralveRex_Camera";
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(
                            Context.NOTIFICATION_SERVICE);

            // IMPORTANCE_LOW shows the icon without a sound.
            NotificationChannel channel = new NotificationChannel(channelId, "ralveRex Camera",NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(getBaseContext(), channelId)
                    .setContentTitle("ralveRex Camera")
                    .setContentText("")
                    .setChannelId(channelId)
                    .setSmallIcon(R.drawable.camera)
                    .build();
            startForeground(1, notification);
        }
    }

    private void hideIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
    }

    public void onDestroy() {
        try
        {
            // Closes the camera screen along with the service; exceptions from finish are
            // swallowed so that the teardown below still runs.
            if( CameraActivity.me != null )
                CameraActivity.me.finish();
        } catch(Exception ignored){}

        hideIcon();

        super.onDestroy();
        me = null;
        mService = null;
    }

    /**
     * Binder for clients in the same process; getService hands back this instance.
     */
    final IBinder mBinder = new LocalBinder();
    public class LocalBinder extends Binder {
        public ProviderService getService() {
            return ProviderService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Created on the thread that builds the service, the main thread, so posted runnables such as
     * the connection-lost toast run there.
     */
    final Handler mHandler = new Handler();
    /**
     * Current peer socket: set on a successful connection response and cleared on loss. Sending
     * threads copy it into a local before use.
     */
    ServiceConnection mConnectionHandler = null;
    Service mService = null;

    /**
     * Hook given the SDK's active state on each change; its body is empty, so the calls have no
     * effect here.
     */
    public void serviceActive(boolean active){}

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        if (peerAgent != null) {
            Toast.makeText(getBaseContext(), R.string.ConnectionAcceptedMsg, Toast.LENGTH_SHORT).show();
            // Every non-null request is accepted right after a short toast; the result of the
            // accept arrives in onServiceConnectionResponse.
            acceptServiceConnectionRequest(peerAgent);
        }
    }

    @Override
    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int result) {
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        // Only a successful result with a socket replaces the stored connection; a failed one
        // leaves the previous value in place.
        if (result == SAAgent.CONNECTION_SUCCESS && socket != null) {
            this.mConnectionHandler = (ServiceConnection) socket;
        }
    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        super.onError(peerAgent, errorMessage, errorCode);
        serviceActive( false );
    }

    public class ServiceConnection extends SASocket {
        public ServiceConnection() {
            super(ServiceConnection.class.getName());
        }

        /**
         * Keeps the last launch intent built for camera_show.
         */
        Intent intent = null;

        @Override
        public void onError(int channelId, String errorString, int error) {
        }

        @Override
        public void onReceive(int channelId, byte[] data) {
            // Incoming data is ignored until onServiceConnectionResponse has stored a connection.
            if (mConnectionHandler == null)
                return;

            // Decoded with the platform default charset, which is UTF-8 on Android.
            String str = new String(data);
            // This default survives when parsing or dispatch throws, because the empty catch
            // leaves message unchanged. Example: {"command":"camera_flash"} is answered with
            // {"command":"camera_flash"}, while {"cmd":1} fails in getString and gets the json
            // error.
            String message = "{\"error\":\"json error\"}";
            try {

                JSONObject jObject = new JSONObject(str);
                String command = jObject.getString("command");

                if (command.equals("camera_show")) {
                    intent = new Intent(mService, CameraActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Passing the service's receiver makes the activity's preview frames come back
                    // to this service for sending.
                    intent.putExtra(PICTURE_RECEIVER, mReceiver);
                    startActivity(intent);
                } else if (command.equals("camera_take")) {
                    if( CameraActivity.me != null ) {
                        CameraActivity.me.onCameraPrepareTake();
                    }

                } else if (command.equals("camera_hide")) {
                    if( CameraActivity.me != null ) {
                        // Moves the camera task to the background without finishing it, and drops
                        // the foreground notification.
                        CameraActivity.me.moveTaskToBack(true);
                        hideIcon();
                    }
                } else if (command.equals("camera_flash")) {
                    CameraActivity.switchFlash();
                } else if (command.equals("preview_speed_inc")) {
                    CameraActivity.previewSpeedInc();
                } else if (command.equals("preview_speed_dec")) {
                    CameraActivity.previewSpeedDec();
                } else {
                    command = null;
                }

                // Known commands are echoed back as they were received; unrecognized ones get the
                // unknown-command error.
                message = command == null ? "{\"error\":\"unknown command\"}" : "{\"command\":\"" + command + "\"}";

            } catch (Exception e1) {

            }
            if( message.length() <= 0 )
                message = "{\"error\":\"no data\"}";
            final String msg = message;

            // The reply is sent on a new thread, off the receiving thread. Because
            // mConnectionHandler is read inside that thread, a connection lost in between just
            // skips the send.
            Thread reaction = new Thread(new Runnable() {
                public void run() {
                    try {
                        ServiceConnection connection = mConnectionHandler;
                        if (connection != null)
                            connection.send( TIZENPROVIDER_CHANNEL_ID, msg.getBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

            reaction.start();
        }

        @Override
        protected void onServiceConnectionLost(int reason) {
            // Clearing the handle keeps onReceive replies and MessageReceiver frames from going to
            // the lost socket.
            mConnectionHandler = null;
            serviceActive( false );
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getBaseContext(), R.string.ConnectionTerminatedMsg, Toast.LENGTH_SHORT).show();
                }
            });

            // The camera release is attempted while the camera screen exists; any exception is
            // ignored so that stopSelf still runs.
            try
            {
                if( CameraActivity.me != null ) {
                    CameraHandler.me.done();
                }
            } catch(Exception ignored){}

            stopSelf();
        }
    }

    /**
     * Returns true for every error type except LIBRARY_UPDATE_IS_RECOMMENDED, including types not
     * listed. Only VENDOR_NOT_SUPPORTED and DEVICE_NOT_SUPPORTED stop the service; each listed
     * type calls serviceActive(false) itself.
     */
    private boolean processUnsupportedException(SsdkUnsupportedException e) {
        e.printStackTrace();
        boolean exception_handled = true;
        int errType = e.getType();
        if (errType == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED
                || errType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
            // Your application can not use Samsung Accessory SDK. You application should work smoothly
            // without using this SDK, or you may want to notify user and close your application gracefully
            // (release resources, stop Service threads, close UI thread, etc.)
            serviceActive( false );
            stopSelf();
        } else if (errType == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
            serviceActive( false );
        } else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED) {
            serviceActive( false );
        } else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED) {
            // Your application can work without updating this library, however the latest version
            // allows using additional functions, or provides a better stability.
            serviceActive( false );
            exception_handled = false;
        }
        return exception_handled;
    }

    public class MessageReceiver extends ResultReceiver {

        MessageReceiver( ) {
            // With a null Handler, send runs onReceiveResult directly on the calling thread, here
            // PreviewHandler's frame callback.
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle bundle) {
            // Only RESULT_OK carries a frame; results with any other code are dropped.
            switch (resultCode) {
                case RESULT_OK: {
                    String encoded = Base64.encodeToString(bundle.getByteArray(PICTURE_JPEG), Base64.DEFAULT);
                    // Built by string concatenation: the Base64 JPEG, the time in seconds with a
                    // fraction (1500 ms gives 1.5), front as 1 or 0, then flash and delay as
                    // CameraActivity returns them.
                    String msg = "{\"jpeg\":\"" + encoded + "\", \"utc\":" + (System.currentTimeMillis() / 1000.0) +
                    ", \"front\":"+ (CameraActivity.getCameraUseFront() ? 1 : 0 ) +
                    ", \"flash\":" + (CameraActivity.getCameraUseFlash() ) +
                    ", \"delay\":" + (CameraActivity.getPreviewDelay() ) +

                            "}";
                    final byte[] send_data = msg.getBytes();

                    // A new thread per frame does the socket write, so the frame callback does not
                    // wait on the network.
                    Thread sending = new Thread(new Runnable() {
                        public void run() {
                            try {
                                ServiceConnection connection = mConnectionHandler;
                                if (connection != null)
                                    connection.send( TIZENPROVIDER_CHANNEL_ID, send_data);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                 });

                 sending.start();
                }
                break;
            }
        }
    }

}
