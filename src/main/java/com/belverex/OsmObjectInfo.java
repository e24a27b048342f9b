/*
 * Read-only view over a map of OpenStreetMap tags, with optional name and amenity fields that take
 * precedence over the matching tags. The getters accept a null map and return null instead of
 * failing. hasTag returns false in that case, and type returns an empty string. The search helpers
 * scan keys or values by substring and return the first matching key.
 */
package com.belverex;

import java.util.HashMap;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OsmObjectInfo {
    String name;
    String amenity;
    @Nullable
    HashMap<String, String> tags = null;

    public OsmObjectInfo(HashMap<String, String> tags) {
        this.tags = tags;
    }

    @Nullable
    public String getName(){
        // A non-null name field wins over the "name" tag, and null comes back only when both are
        // absent.
        return name != null ? name : tags != null && tags.containsKey("name") ? tags.get("name") : null;
    }

    @Nullable
    public String getStreet(){
        return tags != null && tags.containsKey("addr:street") ? tags.get("addr:street") : null;
    }

    @Nullable
    public String getHouseNumber(){
        return tags != null && tags.containsKey("addr:housenumber") ? tags.get("addr:housenumber") : null;
    }

    @Nullable
    public String getAmenity(){
        return amenity != null ? amenity : tags != null && tags.containsKey("amenity")? tags.get("amenity") : null;
    }

    @Nullable
    public String getTourism(){
        return tags != null && tags.containsKey("tourism")? tags.get("tourism") : null;
    }

    @Nullable
    public String getHistoric(){
        return tags != null && tags.containsKey("historic")? tags.get("historic") : null;
    }

    @Nullable
    public String hasTagOrAmenity(String what) {
        // The query is lowercased and then matched as a substring of amenity, so "Cafe" matches an
        // amenity of "internet_cafe" and returns that amenity. Otherwise the query must equal a
        // tag key exactly, and that tag's value is returned.
        what = what.toLowerCase();
        return amenity != null && amenity.contains(what) ? amenity : tags != null && tags.containsKey(what) ? tags.get(what) : null;
    }

    @NotNull
    public String type(){
        // An empty amenity counts as missing. The fallback is whichever key HashMap iteration
        // yields first, which need not be insertion order, and an empty string when there are no
        // tags.
        return amenity != null && !amenity.equals("") ? amenity : tags != null && tags.size() != 0 ? tags.keySet().iterator().next() : "";
    }

    public boolean hasTag(String s) {
        return tags != null && tags.containsKey(s);
    }

    public String getTagValue(String tagName) {
        return tags != null ? tags.get(tagName) : null;
    }

    @Nullable
    public String getTagContainingValue(String valueLike) {
        if(tags != null){
            // Returns the key, not the value, and when several keys match it returns the first one
            // in HashMap order.
            for(String key : tags.keySet()){
                if(tags.get(key) != null && tags.get(key).contains(valueLike))
                    return key;
            }
        }
        return null;
    }

    @Nullable
    public String getTagContaining(String keyLike) {
        if(tags != null){
            for(String key : tags.keySet()){
                if(key.contains(keyLike))
                    return key;
            }
        }
        return null;
    }

    @Nullable
    public String getTagContaining(String keyLike, String valueLike) {
        if(tags == null)
            return null;

        for(String key : tags.keySet()){
            if(key.contains(keyLike) && tags.get(key) != null && tags.get(key).contains(valueLike))
                return key;
        }

        return null;
    }

    @Nullable
    public HashMap<String, String> getTags() {
        return tags;
    }
}
