/*
 * osmdroid overlay item that also carries a favorite flag, fixed at construction, and an optional
 * tag map that stays null until setTags is called.
 */
package com.belverex;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class OverlayItemEx extends OverlayItem {
    @Nullable
    HashMap<String, String> tags = null;
    private boolean favorite = false;

    public OverlayItemEx(String aTitle, String aDescription, GeoPoint aGeoPoint, boolean fav) {
        super(aTitle, aDescription, aGeoPoint);
        favorite = fav;
    }

    public void setTags(HashMap<String, String> tags) {
        this.tags = tags;
    }

    @Nullable
    HashMap<String, String> getTags() {
        return tags;
    }

    public boolean isFavorite() {
        return favorite;
    }
}
