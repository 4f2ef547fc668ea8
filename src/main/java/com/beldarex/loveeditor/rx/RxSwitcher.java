package com.beldarex.loveeditor.rx;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Ends the streams composed with injectSwitcher when turned off. Not sticky: streams composed
 * after turnOff run normally. turnOff may be called from any thread.
 */
public class RxSwitcher {
    /**
     * Serializing the subject is what allows concurrent turnOff calls.
     */
    private final Subject<Object> off = PublishSubject.create().toSerialized();

    public <T> ObservableTransformer<T, T> injectSwitcher() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                // takeUntil disposes upstream and completes downstream, so observers get
                // onComplete, not onError.
                return upstream.takeUntil(off);
            }
        };
    }

    public void turnOff() {
        off.onNext(Boolean.TRUE);
    }
}
