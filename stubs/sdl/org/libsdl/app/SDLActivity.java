/*
 * Stand-in for SDL's Android Java layer (org.libsdl.app.SDLActivity), which no registry serves,
 * with only what the app calls or overrides. It starts no engine: it tries to load each library,
 * logs the arguments the engine would get, and shows the surface.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError e) {
                // No engine here: start-up goes on without it.
                Log.w(TAG, "cannot load lib" + library + ".so: " + e.getMessage());
            }
        }
        Log.i(TAG, "engine arguments: " + TextUtils.join(" ", getArguments()));
        setContentView(createSDLSurface(this));
    }
}
