package com.norvorix.singlelead.http;

import android.util.Log;

import io.reactivex.rxjava3.observers.DisposableObserver;

/**
 * The callbacks of an ApiRequest call: onStart on the calling thread when the call starts, then onNext (any
 * resultCode) or onError (no reply), both on the main thread.
 */
public class HttpSubscriber extends DisposableObserver<HttpResult> {

    @Override
    public void onStart() {
    }

    @Override
    public void onNext(HttpResult result) {
    }

    @Override
    public void onError(Throwable e) {
        Log.w("HttpSubscriber", "request failed", e);
    }

    @Override
    public void onComplete() {
    }
}
