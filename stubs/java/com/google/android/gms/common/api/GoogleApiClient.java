// Stand-in for Google Play services' GoogleApiClient: connect() succeeds while Play services report
// SUCCESS (GooglePlayServicesUtil) and otherwise fails with their code; onConnected or
// onConnectionFailed is called on the main looper, unless disconnect() comes first.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    /** The context the client was built with; the stand-in APIs reach Android's services through it. */
    public abstract Context getContext();

    public static final class Builder {
        private final Context context;
        private final List<Api<?>> apis = new ArrayList<Api<?>>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty()) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            // The added APIs are not passed on: connecting only checks Play services' reported
            // status, unlike Play services, which connects each added API's service.
            return new Client(context, new ArrayList<ConnectionCallbacks>(connectionCallbacks),
                    new ArrayList<OnConnectionFailedListener>(failedListeners));
        }
    }

    private static final class Client extends GoogleApiClient {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks;
        private final List<OnConnectionFailedListener> failedListeners;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean connecting;
        private boolean connected;

        private final Runnable connection = new Runnable() {
            @Override
            public void run() {
                connecting = false;
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                if (status != ConnectionResult.SUCCESS) {
                    for (OnConnectionFailedListener listener : failedListeners) {
                        // No resolution: there is no store here to update Play services from.
                        listener.onConnectionFailed(new ConnectionResult(status, null));
                    }
                    return;
                }
                // Nothing later undoes this, because onConnectionSuspended is never called here,
                // unlike Play services, which calls it when its service connection is lost.
                connected = true;
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        };

        Client(Context context, List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners) {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListeners = failedListeners;
        }

        @Override
        public void connect() {
            if (!connected && !connecting) {
                connecting = true;
                handler.post(connection);
            }
        }

        @Override
        public void disconnect() {
            handler.removeCallbacks(connection);
            connecting = false;
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public Context getContext() {
            return context;
        }
    }
}
