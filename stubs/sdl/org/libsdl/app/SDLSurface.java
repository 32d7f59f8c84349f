/*
 * Stand-in for SDL's surface view (org.libsdl.app.SDLSurface): a SurfaceView that registers for its
 * holder's callbacks, with no engine behind them.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView implements SurfaceHolder.Callback {
    public SDLSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
