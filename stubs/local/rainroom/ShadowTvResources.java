/*
 * Stand-in for the TV's system configuration (the device's part, not the app's code). A TV is not
 * in touch mode by default, so a view's requestFocus() in onCreate takes, as it does on a device
 * with a D-pad; Robolectric's framework resources say otherwise.
 */
package local.rainroom;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class ShadowTvResources extends ShadowResources {
    @RealObject private Resources resources;

    @Implementation
    protected boolean getBoolean(int id) {
        return id != com.android.internal.R.bool.config_defaultInTouchMode
                && reflector(Real.class, resources).getBoolean(id);
    }

    @ForType(Resources.class)
    interface Real {
        @Direct boolean getBoolean(int id);
    }
}
