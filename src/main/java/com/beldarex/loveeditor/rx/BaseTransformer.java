package com.beldarex.loveeditor.rx;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Thread switches shared by the presenters.
 */
public class BaseTransformer {

    /**
     * Work on an io thread, results on the main thread.
     */
    public static <T> ObservableTransformer<T, T> io2ui() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                // subscribeOn moves all upstream work, including maps written before this compose,
                // to io; observeOn moves only later steps to the main thread.
                return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        };
    }
}
