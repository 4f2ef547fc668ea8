package com.beldarex.loveeditor.rx;

import android.widget.Toast;

import com.beldarex.loveeditor.App;
import com.socks.library.KLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Observer that needs only onNext; an error is logged and shown as a toast of its message.
 */
public abstract class SimpleObserver<T> implements Observer<T> {
    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onError(Throwable e) {
        KLog.e(e);
        // The application context lets the toast show even after the screen has gone.
        Toast.makeText(App.getInstance(), e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onComplete() {
    }
}
