/*
 * Represents a tagged value that is a string, boolean, int, double, list, long or map, and
 * converts it to and from the zzdi message. zzp reads zzdi's kind number 0 to 6 and builds the
 * matching value, recursing into list items and map values. zzq goes the other way: it reads
 * zzb(), which is one higher than the zzdi kind, fills only the field for that kind and leaves
 * every other slot at its default. The static factories build single values directly.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import android.os.Bundle;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class zzjv {
  public static zzjv zzi(String stringValue) {
    return zzjk.zza(stringValue);
  }

  /**
   * The list and map factories pass their input through zzof.zzq or zzoi.zzd before wrapping, as
   * zzp does for the collections it rebuilds.
   */
  public static zzjv zzm(List listValue) {
    return zzjk.zzb(zzof.zzq(listValue));
  }

  public static zzjv zzo(Map mapValue) {
    return zzjk.zzc(zzoi.zzd(mapValue));
  }

  /**
   * Any kind number outside 0 to 6 throws IllegalArgumentException. For example, kind 4 with two
   * items gives a list whose two elements are each converted by a recursive zzp call.
   */
  public static zzjv zzp(zzdi proto) {
    int kindCase = proto.zzb();
    switch (kindCase) {
      case 0:
        String stringValue = proto.zzc();
        return zzjk.zza(stringValue);
      case 1:
        boolean boolValue = proto.zzd();
        return new zzjc(boolValue);
      case 2:
        int intValue = proto.zze();
        return new zzje(intValue);
      case 3:
        double doubleValue = proto.zzf();
        return new zzjd(doubleValue);
      case 4:
        zzob listBuilder = new zzob();
        List items = proto.zzg();
        int size = items.size();
        for (int i = 0; i < size; i++) {
          listBuilder.zzd(zzp((zzdi) items.get(i)));
        }
        return zzjk.zzb(zzof.zzq(listBuilder.zze()));
      case 5:
        long longValue = proto.zzh();
        return new zzjg(longValue);
      case 6:
        zzoh mapBuilder = new zzoh();
        zzoi entries = proto.zzi();
        // A null map in the message is treated like an empty one, giving an empty map value.
        if (entries != null) {
          Iterator it = entries.entrySet().zza_3();
          while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            mapBuilder.zza((String) entry.getKey(), zzp((zzdi) entry.getValue()));
          }
        }
        return zzjk.zzc(zzoi.zzd(mapBuilder.zzc()));
      default:
        throw new IllegalArgumentException("Unsupported value kind: " + kindCase);
    }
  }

  public abstract boolean zza();

  public abstract double zzc();

  public abstract int zzd();

  public abstract zzof zze();

  public abstract long zzf();

  public abstract zzoi zzg();

  /**
   * Kind tag counted from 1. zzq subtracts 1 to get the zzdi kind, so 1 means string and 6 means
   * long, and any other value is handled as a map.
   */
  public abstract int zzb();

  public abstract String zzh();

  public static zzjv zzj(boolean booleanValue) {
    return new zzjc(booleanValue);
  }

  public static zzjv zzk(int intValue) {
    return new zzje(intValue);
  }

  public static zzjv zzl(double doubleValue) {
    return new zzjd(doubleValue);
  }

  public static zzjv zzn(long longValue) {
    return new zzjg(longValue);
  }

  public final zzdi zzq() {
    // Example: zzb() of 3 gives case 2, a message of kind 2 with the int in the fourth argument
    // and "", false, 0.0, an empty list, 0 and null everywhere else.
    switch (zzb() - 1) {
      case 0:
        String string = zzh();
        Object defaultInstance = zzdi.zza;
        zzof emptyList = zzof.zzk();
        return new zzdi(0, string, false, 0, 0.0d, emptyList, 0L, null);
      case 1:
        boolean boolValue = zza();
        Object defaultInstance2 = zzdi.zza;
        zzof emptyList2 = zzof.zzk();
        return new zzdi(1, "", boolValue, 0, 0.0d, emptyList2, 0L, null);
      case 2:
        int intValue = zzd();
        Object defaultInstance3 = zzdi.zza;
        zzof emptyList3 = zzof.zzk();
        return new zzdi(2, "", false, intValue, 0.0d, emptyList3, 0L, null);
      case 3:
        double doubleValue = zzc();
        Object defaultInstance4 = zzdi.zza;
        zzof emptyList4 = zzof.zzk();
        return new zzdi(3, "", false, 0, doubleValue, emptyList4, 0L, null);
      case 4:
        zzob listBuilder = new zzob();
        List items = zze();
        int size = items.size();
        for (int i = 0; i < size; i++) {
          listBuilder.zzd(((zzjv) items.get(i)).zzq());
        }
        zzof listValue = listBuilder.zze();
        Object defaultInstance5 = zzdi.zza;
        return new zzdi(4, "", false, 0, 0.0d, listValue, 0L, null);
      case 5:
        long longValue = zzf();
        Object defaultInstance6 = zzdi.zza;
        zzof emptyList6 = zzof.zzk();
        return new zzdi(5, "", false, 0, 0.0d, emptyList6, longValue, null);
      // Every tag not matched above lands here and is read as a map, so zzg() is called for it.
      default:
        zzoh mapBuilder = new zzoh();
        Iterator it = zzg().entrySet().zza_3();
        while (it.hasNext()) {
          Map.Entry entry = (Map.Entry) it.next();
          mapBuilder.zza((String) entry.getKey(), ((zzjv) entry.getValue()).zzq());
        }
        zzoi entries = mapBuilder.zzc();
        Object defaultInstance7 = zzdi.zza;
        zzof emptyList7 = zzof.zzk();
        zzoi copy = zzoi.zzd(entries);
        // Each converted entry is written into a Bundle under its key by zzac.zza. The Bundle is
        // the last constructor argument, while the list slot stays empty.
        Bundle bundle = new Bundle();
        Iterator it2 = copy.entrySet().zza_3();
        while (it2.hasNext()) {
          Map.Entry entry2 = (Map.Entry) it2.next();
          zzac.zza((zzdi) entry2.getValue(), bundle, (String) entry2.getKey());
        }
        return new zzdi(6, "", false, 0, 0.0d, emptyList7, 0L, bundle);
    }
  }
}
