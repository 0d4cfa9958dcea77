// Stands in for Google Play services common API, which is not served here.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Runs the work queued on it once connect() is called. */
public class GoogleApiClient {

    private final Context context;
    private final List<Api> apis;
    private final List<Runnable> pending = new ArrayList<>();
    private boolean connected;

    GoogleApiClient(Context context, List<Api> apis) {
        this.context = context;
        this.apis = apis;
    }

    public Context getContext() {
        return context;
    }

    /**
     * connect() marks the client connected at once and runs the queued tasks on the caller's
     * thread, unlike Play services, where connecting is asynchronous and reported through
     * ConnectionCallbacks.
     */
    public void connect() {
        connected = true;
        for (Runnable task : pending) {
            task.run();
        }
        pending.clear();
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void whenConnected(Runnable task) {
        if (connected) {
            task.run();
        } else {
            pending.add(task);
        }
    }

    public static final class Builder {

        private final Context context;
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, apis);
        }
    }
}
