/*
 * Holds a flag and two lists of checks, and reduces each list to a single status of 1, 2 or 3. zza
 * is the shared instance built in the static block.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import android.content.Context;

public final class zzmd {

    private final boolean zzb;
    private final zzof zzc;
    private final zzof zzd;

    public static final zzmd zza;
    static {
        zzmc builder = new zzmc(null);
        builder.zzb();
        zza = builder.zzd();
        zzmc builder2 = new zzmc(null);
        builder2.zzb();
        builder2.zzc(new zzmb());
        builder2.zzd();
        zzmc builder3 = new zzmc(null);
        builder3.zza();
        builder3.zzd();
    }

    zzmd(boolean enabled, boolean bool, zzof list, zzof list2,   byte[] bArray) {
        this.zzb = enabled;
        this.zzc = list;
        this.zzd = list2;
    }

    final boolean zza() {
        return this.zzb;
    }

    final int zzb(Context context, zzmf params) {
        zzof list = this.zzc;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            // Each zzmg check receives the context, the params and this object's flag. The first
            // check returning 2 ends the scan with 2, and an empty list or no match gives 3.
            int intValue = ((zzmg) list.get(i)).zza(context, params, this.zzb) - 1;
            if (intValue == 1) {
                return 2;
            }
        }
        return 3;
    }

    final int zzc(Context context, String str) {
        zzof list = this.zzd;
        int size = list.size();
        int i = 0;
        while (i < size) {
            // Status is the check's result minus 1. A result of 1 returns 1 at once, 2 returns 2,
            // and anything else moves on. For example, results [3, 2] skip the first and return 2.
            int status = ((zzly) list.get(i)).zza() - 1;
            i++;
            if (status == 0) {
                return 1;
            }
            if (status != 1) {
                continue;
            } else {
                return 2;
            }
        }
        return 3;
    }
}
