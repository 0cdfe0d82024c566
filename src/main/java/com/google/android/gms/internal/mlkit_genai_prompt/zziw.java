/*
 * Adapts a service instance (zzbj) to the zzfy base class. Each overridden hook casts its Object
 * arguments and checks the version number the instance reports through zze(). It then either
 * forwards the call or answers the callback with a status code and returns an empty zzhf.
 * Forwarded requests are built by zzim.zzz from the Context taken from the host at construction
 * and the inherited zzb.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import android.content.Context;
import android.os.Binder;
import android.os.RemoteException;
import android.util.Log;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.Optional;

public final class zziw extends zzfy implements zzec {
    private static final String zze = "zziw";
    public static final int zzd = 0;
    private final Context zzf;
    private final Optional zzg;

    zziw(zzdv host, zzed hold, zzel token) {
        super(host, hold, token);
        zzf = host.zzh();
        zzg = Optional.empty();
    }

    // Maps the source's entries and wraps them in a zzhn; a null source yields null.
    static zzib access$19600(zzad source) {
        if (source == null) {
            return null;
        }
        List items = (List) source.zza().stream().map(zzit.zza).collect(zzof.zzj());
        return new zzhn(zzof.zzq(items));
    }

    /**
     * The config's zza, zzc and zzb become host, hold and token in that order, so the config's zzb
     * and zzc do not line up by letter.
     */
    public static zziw zzz(zziz config) {
        return new zziw(config.zza(), config.zzc(), config.zzb());
    }

    /**
     * Chains zziu.zza onto the future returned by the base class's zzf, with zzb as the third
     * argument to zzqn.zzg.
     */
    public final ListenableFuture zzA() {
        return zzqn.zzg(super.zzf(), zziu.zza, zzb);
    }

    @Override
    protected final zzay zzd(Object requestObj, boolean isImageSet, Object instanceObj, zzbq callback) throws RemoteException {
        zzim request = (zzim) requestObj;
        zzbj instance = (zzbj) instanceObj;
        // Only instances reporting zze() of 2 or more reach zzh. Older ones get status 16 through
        // the callback and an empty zzhf, so the caller still receives a result object.
        if (instance.zze() < 2) {
            Log.w(zze, "Ignoring getTokenInfo because service is older than V3");
            callback.zzc(16);
            return new zzhf();
        }
        return instance.zzh(request.zzz(zzf, zzb), true, callback);
    }

    @Override
    protected final zzay zze(Object instanceObj, zzbo callback) throws RemoteException {
        zzbj instance = (zzbj) instanceObj;
        // Any version of 0 or below is rejected with status 3, and 1 and up is forwarded.
        if (instance.zze() <= 0) {
            Log.w(zze, "Ignoring prepareInferenceEngine because service is older than V2");
            callback.zzc(3);
            return new zzhf();
        }
        return instance.zzf(callback);
    }

    @Override
    protected final void zzg(Object instanceObj, zzbc callback) throws RemoteException {
        zzbj instance = (zzbj) instanceObj;
        // Below version 3 the instance is not called at all. The callback instead gets a built zzr
        // carrying 7, 16 and a message.
        if (instance.zze() < 3) {
            com.google.android.gms.internal.mlkit_genai_prompt.zzq builder = com.google.android.gms.internal.mlkit_genai_prompt.zzr.zza();
            builder.zza(7);
            builder.zzb(16);
            builder.zzc("getMetadata is not supported by this service.");
            callback.zzc(builder.zzd());
        } else {
            instance.zzi(callback);
        }
    }

    @Override
    protected final zzay zzh(Object stubObj, Object requestObj, zzhg callback) throws RemoteException {
        zzbj stub = (zzbj) stubObj;
        zzim request = (zzim) requestObj;

        // Both conditions must hold to reject. A request with no entry matching zziv.zza passes
        // whatever zza.zzd() returns, and any request passes when zza.zzd() is 12.
        if (request.zza().stream().anyMatch(zziv.zza) && zza.zzd() != 12) {
            Log.w(zze, "Audio input is only supported for LEGION features");
            callback.zzb(3);
            return new zzhf();
        } else {
            // A stub whose binder is not a local Binder lives in another process.
            boolean isRemote = false;
            if (!(stub.asBinder() instanceof Binder)) {

                isRemote = true;
            }

            zzhg inferenceCallback = callback;
            zzcl req =  request.zzz(zzf, zzb);
            // zzis is given this object, the stub and the built request. zzj receives that object
            // together with the remote flag and the caller's callback.
            return zzj(isRemote,req,inferenceCallback,new zzis(this, stub, req));

        }
    }

    @Override
    protected final Object zzi(zzaq responseJobber) throws RemoteException {
        zzg.isPresent();
        Object response = responseJobber.zzk(zza.zzk());
        return response;
    }
}
