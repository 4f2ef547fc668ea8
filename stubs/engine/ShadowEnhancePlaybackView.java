// Engine stand-in for EnhancePlaybackView's surface. On a device the window gives a SurfaceView
// its surface once it is attached and takes it away when it is detached; Robolectric's SurfaceView
// has none, so this tells the view's holder callbacks the same: created on attach, changed with
// the laid-out size, destroyed on detach.

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;

import com.rd.xpk.editor.EnhancePlaybackView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;

@Implements(value = EnhancePlaybackView.class, isInAndroidSdk = false)
public class ShadowEnhancePlaybackView extends ShadowSurfaceView {
    @RealObject
    private EnhancePlaybackView view;

    @Implementation
    protected void __constructor__(Context context, AttributeSet attrs) {
        Shadow.invokeConstructor(EnhancePlaybackView.class, view,
                ClassParameter.from(Context.class, context), ClassParameter.from(AttributeSet.class, attrs));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                for (SurfaceHolder.Callback callback : callbacks()) {
                    callback.surfaceCreated(view.getHolder());
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                for (SurfaceHolder.Callback callback : callbacks()) {
                    callback.surfaceDestroyed(view.getHolder());
                }
            }
        });
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a change of laid-out size is reported, so re-attaching at the same size
                // gives no surfaceChanged; Android always calls it after surfaceCreated.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    for (SurfaceHolder.Callback callback : callbacks()) {
                        callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, right - left, bottom - top);
                    }
                }
            }
        });
    }

    private ArrayList<SurfaceHolder.Callback> callbacks() {
        return new ArrayList<>(getFakeSurfaceHolder().getCallbacks());
    }
}
