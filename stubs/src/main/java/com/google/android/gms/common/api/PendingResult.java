// Stands in for Google Play services common API, which is not served here.
package com.google.android.gms.common.api;

/** A result to come; the callback gets it once both are set. */
public class PendingResult<R extends Result> {

    private R result;
    private ResultCallback<? super R> callback;

    public void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        deliver();
    }

    public void setResult(R result) {
        this.result = result;
        deliver();
    }

    private void deliver() {
        if (result != null && callback != null) {
            ResultCallback<? super R> target = callback;
            callback = null;
            target.onResult(result);
        }
    }
}
