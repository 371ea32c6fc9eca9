package com.google.android.gms.cast;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;

/**
 * Only zzi, zzk, zzl, zzm, zzn and zzo return a value directly. zza returns nothing, and every
 * other call returns a c.c.a.b.h.i.
 */
public interface zzq {
    /**
     * Annotated non-null, so implementations must always return a key.
     */
    @RecentlyNonNull
    ApiKey getApiKey();

    void zza(zzp castStatusListener);

    c.c.a.b.h.i<Void> zzb();

    c.c.a.b.h.i<Void> zzc();

    c.c.a.b.h.i<Void> zzd();

    c.c.a.b.h.i<Void> zze(String applicationId, String sessionId);

    c.c.a.b.h.i<Cast.ApplicationConnectionResult> zzf(String applicationId, LaunchOptions launchOptions);

    c.c.a.b.h.i<Status> zzg(String sessionId);

    c.c.a.b.h.i<Void> zzh(double volume);

    double zzi();

    c.c.a.b.h.i<Void> zzj(boolean mute);

    boolean zzk();

    int zzl();

    int zzm();

    ApplicationMetadata zzn();

    String zzo();

    c.c.a.b.h.i<Void> zzp(String namespace, Cast.MessageReceivedCallback callback);

    c.c.a.b.h.i<Void> zzq(String namespace);
}
