// Stand-in for Google Play services' GoogleApiClient: a connection that always succeeds. connect()
// finishes on the main thread (posted), blockingConnect() at once; either way the connection
// callbacks hear onConnected on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /** The application context of the one the client was built with (used by LocationServices). */
    public Context getContext() {
        return context;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isConnecting() {
        return connecting;
    }

    public synchronized void connect() {
        if (connected || connecting) return;
        connecting = true;
        mainThread.post(() -> {
            synchronized (this) {
                if (!connecting) return; // disconnected meanwhile
                connecting = false;
                connected = true;
            }
            tellConnected();
        });
    }

    /** Connects at once; may be called from a worker thread. */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        synchronized (this) {
            if (!connected) {
                connecting = false;
                connected = true;
                mainThread.post(this::tellConnected);
            }
        }
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public synchronized void disconnect() {
        connecting = false;
        connected = false;
    }

    private void tellConnected() {
        if (!isConnected()) return;
        for (ConnectionCallbacks c : callbacks) c.onConnected(null);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            Context application = context.getApplicationContext();
            this.context = application != null ? application : context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        /** Connecting never fails here, so the listener is never needed. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /** The only API there is here is LocationServices.API. */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, new ArrayList<>(callbacks));
        }
    }
}
