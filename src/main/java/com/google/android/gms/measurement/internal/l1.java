/*
 * Implements onEvent by passing each call's origin, name, params and timestamp unchanged to the
 * zzci proxy; a RemoteException from that call is caught and reported instead of being propagated.
 */
package com.google.android.gms.measurement.internal;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.zzci;

// Forwards measurement events to a remote listener proxy
public final class l1 implements zzhg {
    public final AppMeasurementDynamiteService b;
    public final zzci a;

    public l1(AppMeasurementDynamiteService service, zzci listenerProxy) {
        this.b = service;
        this.a = listenerProxy;
    }

    @Override
    public final void onEvent(String origin, String name, Bundle params, long timestamp) {
        try {
            this.a.zze(origin, name, params, timestamp);
        } catch (RemoteException e) {
            // If the service's zza is null, the RemoteException is dropped without a report and is
            // not rethrown to the caller.
            zzgd zzgd = this.b.zza;
            if (zzgd != null) {
                zzgd.zzaA().zzk().zzb("Event listener threw exception", e);
            }
        }
    }
}
