/*
 * Stand-in test support, not part of the app: the Play-services fused location provider needs the
 * Play-services app, which cannot run here. This one is the provider in mock mode: it keeps the
 * location set on it and delivers each new one to the callbacks and listeners that requested
 * updates (a new request first gets the current one, as a first fix), on their looper or executor.
 */
package info.telvavo.standins;

import android.app.PendingIntent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Receivers are kept in one insertion-ordered map, so updates are posted in registration order;
 * the real client's request settings and Play-services connection play no part here.
 */
public class StandInFusedLocationProvider implements FusedLocationProviderClient {

    /** Each registered LocationCallback or LocationListener, with where it runs. */
    private final Map<Object, Executor> receivers = new LinkedHashMap<>();
    private boolean mockMode;
    private Location location;

    @Override
    public synchronized Task<Void> setMockMode(boolean mockMode) {
        this.mockMode = mockMode;
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> setMockLocation(Location location) {
        Location set = new Location(location);
        List<Map.Entry<Object, Executor>> targets;
        synchronized (this) {
            if (!mockMode) {
                return Tasks.forException(new IllegalStateException("mock mode is off"));
            }
            this.location = set;
            targets = new ArrayList<>(receivers.entrySet());
        }
        for (Map.Entry<Object, Executor> target : targets) {
            deliver(target.getKey(), target.getValue(), set);
        }
        return Tasks.forResult(null);
    }

    /**
     * Unlike the real client, these overloads ignore the LocationRequest: no interval or priority
     * applies, and each set location goes to every receiver at once.
     */
    @Override
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        return register(callback, on(looper));
    }

    @Override
    public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, LocationCallback callback) {
        return register(callback, executor);
    }

    @Override
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) {
        return register(listener, on(looper));
    }

    @Override
    public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, LocationListener listener) {
        return register(listener, executor);
    }

    @Override
    public synchronized Task<Void> removeLocationUpdates(LocationCallback callback) {
        receivers.remove(callback);
        return Tasks.forResult(null);
    }

    @Override
    public synchronized Task<Void> removeLocationUpdates(LocationListener listener) {
        receivers.remove(listener);
        return Tasks.forResult(null);
    }

    @Override
    public synchronized Task<Location> getLastLocation() {
        return Tasks.forResult(location == null ? null : new Location(location));
    }

    @Override
    public Task<Location> getLastLocation(LastLocationRequest request) {
        return getLastLocation();
    }

    /**
     * Where the real client may compute a fresh fix, both getCurrentLocation overloads return the
     * last set location, ignoring priority and token, and null before any is set.
     */
    @Override
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        return getLastLocation();
    }

    @Override
    public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) {
        return getLastLocation();
    }

    @Override
    public Task<Void> flushLocations() {
        // locations are delivered as they are set: nothing is batched
        return Tasks.forResult(null);
    }

    /**
     * Pending-intent updates, location availability and the API key, which the real client
     * supports, fail here.
     */
    @Override
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) {
        return Tasks.forException(new UnsupportedOperationException("pending-intent updates are not in the stand-in"));
    }

    @Override
    public Task<Void> removeLocationUpdates(PendingIntent intent) {
        return Tasks.forException(new UnsupportedOperationException("pending-intent updates are not in the stand-in"));
    }

    @Override
    public Task<LocationAvailability> getLocationAvailability() {
        return Tasks.forException(new UnsupportedOperationException("location availability is not in the stand-in"));
    }

    @Override
    public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
        throw new UnsupportedOperationException("the stand-in has no Play-services API key");
    }

    private Task<Void> register(Object receiver, Executor executor) {
        Location current;
        synchronized (this) {
            receivers.put(receiver, executor);
            current = location;
        }
        if (current != null) {
            deliver(receiver, executor, current);
        }
        return Tasks.forResult(null);
    }

    /** A null looper means the calling thread's, as in the real client. */
    private static Executor on(Looper looper) {
        Handler handler = new Handler(looper != null ? looper : Looper.myLooper());
        return handler::post;
    }

    private void deliver(Object receiver, Executor executor, Location location) {
        executor.execute(() -> {
            synchronized (this) {
                if (!receivers.containsKey(receiver)) {
                    return;
                }
            }
            if (receiver instanceof LocationCallback) {
                ((LocationCallback) receiver).onLocationResult(LocationResult.create(Collections.singletonList(new Location(location))));
            } else {
                ((LocationListener) receiver).onLocationChanged(new Location(location));
            }
        });
    }
}
