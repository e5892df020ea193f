package com.galvedor.aircraft;

import android.content.Context;

final class ResourceHolder {
    /**
     * Each constructor sets only its own fields. The rest keep null, limit 9999 and index 0.
     */
    public ResourceHolder(Context ctx, int resid) {
        this.context = ctx;
        this.flags = resid;
    }

    public ResourceHolder(int[] values, int limit, int index) {
        this.values = values;
        this.limit = limit;
        this.index = index;
    }

    public ResourceHolder(String asset, int index) {
        this.name = asset;
        this.index = index;
    }

    Context context = null;
    int flags;
    String name = null;
    int[] values = null;
    int limit = 9999;
    int index = 0;
}
