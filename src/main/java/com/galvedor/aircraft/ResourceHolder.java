package com.galvedor.aircraft;

import android.content.Context;

final class ResourceHolder {
    /**
     * Each constructor sets only its own fields. The rest keep null, width 9999 and index 0.
     */
    public ResourceHolder(Context ctx, int resid) {
        this.context = ctx;
        this.resId = resid;
    }

    public ResourceHolder(int[] values, int width, int index) {
        this.values = values;
        this.width = width;
        this.index = index;
    }

    public ResourceHolder(String asset, int index) {
        this.name = asset;
        this.index = index;
    }

    Context context = null;
    int resId;
    String name = null;
    int[] values = null;
    int width = 9999;
    int index = 0;
}
