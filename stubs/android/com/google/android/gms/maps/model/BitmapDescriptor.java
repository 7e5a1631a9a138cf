// Stand-in for Google Maps (not served here): a marker image, from a drawable or a bitmap. Two
// descriptors of the same drawable are equal.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BitmapDescriptor)) {
            return false;
        }
        BitmapDescriptor that = (BitmapDescriptor) other;
        return bitmap == null ? that.bitmap == null && resourceId == that.resourceId : bitmap.sameAs(that.bitmap);
    }

    @Override
    public int hashCode() {
        return resourceId;
    }
}
