/*
 * Declares a cast client contract. It provides an API key, registration of a zzp listener, and
 * calls keyed by application id, session id, volume, mute flag or message namespace with its
 * callback.
 */
package com.google.android.gms.cast;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;

/**
 * Only zzi, zzk, zzl, zzm, zzn and zzo return a value directly. zza returns nothing, and every
 * other call returns a com.google.android.gms.tasks.Task.
 */
public interface zzq {
    /**
     * Annotated non-null, so implementations must always return a key.
     */
    @NonNull
    ApiKey getApiKey();

    void zza(zzp castStatusListener);

    com.google.android.gms.tasks.Task<Void> zzb();

    com.google.android.gms.tasks.Task<Void> zzc();

    com.google.android.gms.tasks.Task<Void> zzd();

    com.google.android.gms.tasks.Task<Void> zze(String applicationId, String sessionId);

    com.google.android.gms.tasks.Task<Cast.ApplicationConnectionResult> zzf(String applicationId, LaunchOptions launchOptions);

    com.google.android.gms.tasks.Task<Status> zzg(String sessionId);

    com.google.android.gms.tasks.Task<Void> zzh(double volume);

    double zzi();

    com.google.android.gms.tasks.Task<Void> zzj(boolean mute);

    boolean zzk();

    int zzl();

    int zzm();

    ApplicationMetadata zzn();

    String zzo();

    /**
     * Takes a namespace together with its MessageReceivedCallback, while zzq takes only the
     * namespace.
     */
    com.google.android.gms.tasks.Task<Void> zzp(String namespace, Cast.MessageReceivedCallback callback);

    com.google.android.gms.tasks.Task<Void> zzq(String namespace);
}
