/*
 * Singleton Function that turns a zzol builder into a zzom, choosing how by the builder's element
 * count zzb.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import java.util.Objects;
import java.util.function.Function;

final class zznk implements Function {

    static final zznk zza = new zznk();

    @Override
    public final Object apply(Object input) {
        zzom result;
        zzol builder = (zzol) input;
        switch(builder.zzb) {
            case 0:
                result = zzpg.zza;
                break;
            case 1:
                // The single element must be non-null, or Objects.requireNonNull throws
                // NullPointerException.
                Object requireNonNull = Objects.requireNonNull(builder.zza[0]);
                result = new zzpj(requireNonNull);
                break;
            default:
                result = zzom.access$19600(builder.zzb, builder.zza);
                // After the array is handed over, the builder's count is reset to the result's
                // size and zzc is set.
                builder.zzb = result.size();
                builder.zzc = true;
                break;
        }
        return result;
    }

    private zznk() {}
}
