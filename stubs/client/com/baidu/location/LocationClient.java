// Stand-in for the Baidu location SDK client: start and requestLocation hand Android's last known
// location (the newest over LocationManager's providers) to the listeners, on the caller's thread;
// with none known, no call.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private final Context context;
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        requestLocation();
    }

    /**
     * Does nothing, because this client runs no background location updates that would need
     * stopping.
     */
    public void stop() {
    }

    public void requestLocation() {
        Location last = null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            for (String provider : manager.getAllProviders()) {
                try {
                    Location l = manager.getLastKnownLocation(provider);
                    if (l != null && (last == null || l.getTime() > last.getTime()))
                        last = l;
                } catch (SecurityException | IllegalArgumentException e) {
                    // no permission for, or no such, provider
                }
            }
        }
        if (last == null)
            return;
        // Coordinates pass through as Android gives them, with no conversion to the Baidu
        // coordinate type named in the option.
        BDLocation location = new BDLocation(last.getLatitude(), last.getLongitude());
        for (BDLocationListener l : listeners)
            l.onReceiveLocation(location);
    }
}
