/*
 * Finds and names offline map databases kept in one shared folder, where each file name carries
 * its bounds as "west-north-east-south[-name].osm.sqlite". The folder comes from the static path
 * set through setOsmDataPath, which every listing call reads. Most lookups list the files with
 * getOsmDataFiles, then parse each name the same way: strip the suffix, turn commas into dots,
 * mark minus signs with '|' so splitting on '-' keeps them, then restore them.
 * getMapFileNameFromDisplayName writes names in this format, and getDisplayName reads the
 * user-facing name back.
 */
package com.belverex;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBoxE6;

public class OsmMap  {
    private static String osmDataPath = null;



    /**
     * Parses the first four fields as west, north, east and south degrees, or returns null when
     * there are fewer than four or one fails to parse. Example: "-10,5-52-3-48-Home.osm.sqlite"
     * becomes "|10.5-52-3-48-Home" and splits into five fields, and the first gets its minus back:
     * west -10.5, north 52, east 3, south 48.
     */
    @Nullable
    static BoundingBox getBoundingBoxFromOsmFile(@NotNull File osmDataFile) {
        String str = osmDataFile.getName();
        String [] splitted = null;
        BoundingBox box = null;
        str = str.replace(".osm.sqlite", "");
        str = str.replace(",", ".");
        // A "--" is a separator followed by a negative value: "2-52--3-48" becomes "2-52-|3-48",
        // so east parses as -3.
        str = str.replace("--", "-|");
        if (str.charAt(0) == '-') str = "|" + str.substring(1);
        splitted = str.split("-");
        for (int i = 0; i < splitted.length; i++) {
            if (splitted[i].charAt(0) == '|') {
                splitted[i] = "-" + splitted[i].substring(1);
            }
        }
        if (splitted.length < 4) return null;
        try {
            double west = Double.parseDouble(splitted[0]);
            double north = Double.parseDouble(splitted[1]);
            double east = Double.parseDouble(splitted[2]);
            double south = Double.parseDouble(splitted[3]);
            box = new BoundingBox(west, north, east, south);
        } catch (NumberFormatException ignored) {}
        return box;
    }



    /**
     * Returns the centre of the box in the name, or null for the same names
     * getBoundingBoxFromOsmFile rejects. Example: west 2, east 4, north 52, south 48 gives lat 50,
     * lon 3.
     */
    @Nullable
    static org.osmdroid.util.GeoPoint getGeoPointFromOsmFile(@NotNull File osmDataFile) {
        String str = osmDataFile.getName();
        String [] splitted = null;
        org.osmdroid.util.GeoPoint pt = null;
        str = str.replace(".osm.sqlite", "");
        str = str.replace(",", ".");
        str = str.replace("--", "-|");
        if (str.charAt(0) == '-') str = "|" + str.substring(1);
        splitted = str.split("-");
        for (int i = 0; i < splitted.length; i++) {
            if (splitted[i].charAt(0) == '|') {
                splitted[i] = "-" + splitted[i].substring(1);
            }
        }
        if (splitted.length < 4) return null;
        try {
            double west = Double.parseDouble(splitted[0]);
            double north = Double.parseDouble(splitted[1]);
            double east = Double.parseDouble(splitted[2]);
            double south = Double.parseDouble(splitted[3]);
            double lat = south + (north - south) / 2.;
            double lon = west + (east - west) / 2.;
            pt = new org.osmdroid.util.GeoPoint(lat, lon);
        } catch (NumberFormatException ignored) {}
        return pt;
    }



    /**
     * Keeps the files whose named box intersects the viewport and skips unparsable names. Returns
     * null, not an empty array, when nothing matches.
     */
    @Nullable
    static File [] getOsmFilesIntersectingBoundingBox(@NotNull BoundingBoxE6 viewport) {
        File [] osmDataFiles = getOsmDataFiles();
        if (osmDataFiles != null) {
            BoundingBox viewPortBox = new BoundingBox(viewport.getLonWestE6(), viewport.getLatNorthE6(), viewport.getLonEastE6(), viewport.getLatSouthE6());
            ArrayList<File> filteredOsmDataFiles = new ArrayList<>();
            for (File file : osmDataFiles) {
                BoundingBox box = OsmMap.getBoundingBoxFromOsmFile(file);
                if (box != null && viewPortBox.intersects(box)) filteredOsmDataFiles.add(file);
            }
            if (filteredOsmDataFiles.size() == 0) return null;
            return filteredOsmDataFiles.toArray(new File[filteredOsmDataFiles.size()]);
        } else return null;
    }



    /**
     * Returns the text after the four coordinate fields, "" when there is none, or null when the
     * coordinates are missing or unparsable; getDisplayName uses that null to fall back to its own
     * dash counting.
     */
    static String getMapName(File osmDataFile) {
        String str = osmDataFile.getName();
        String [] splitted = null;
        String mapname = null;
        str = str.replace(".osm.sqlite", "");
        str = str.replace(",", ".");
        str = str.replace("--", "-|");
        if (str.charAt(0) == '-') str = "|" + str.substring(1);
        splitted = str.split("-");
        for (int i = 0; i < splitted.length; i++) {
            if (splitted[i].charAt(0) == '|') {
                splitted[i] = "-" + splitted[i].substring(1);
            }
        }
        if (splitted.length < 4) return null;
        try {
            double west = Double.parseDouble(splitted[0]);
            double north = Double.parseDouble(splitted[1]);
            double east = Double.parseDouble(splitted[2]);
            double south = Double.parseDouble(splitted[3]);
            // Each field keeps its original length ('.' for ',', '-' for '|'). Skipping the four
            // fields and their four separators therefore lands on the name. Example:
            // "1-2-3-4-Home.osm.sqlite" skips 1+1+1+1+4 = 8 characters, leaving "Home". An empty
            // name has no dash of its own: "1-2-3-4.osm.sqlite" leaves "".
            mapname = osmDataFile.getName().replace(".osm.sqlite", "");
            mapname = mapname.substring(Math.min(mapname.length(), splitted[0].length() + splitted[1].length() + splitted[2].length() + splitted[3].length() + 4));
        } catch (NumberFormatException ignored) { return null; }
        return mapname;
    }



    /**
     * Returns the first file whose box holds the point, edges included. Otherwise it returns the
     * last file whose name has fewer than four fields, or null. Names whose fields fail to parse
     * are skipped.
     */
    @Nullable
    static File getOsmFileForGeoPoint(@NotNull IGeoPoint location) {
        File ret = null;
        File [] osmDataFiles = getOsmDataFiles();
        for (int i = 0; i < osmDataFiles.length; i++) {
            File file = osmDataFiles[i];
            String str = file.getName();
            String [] splitted = null;
            str = str.replace(".osm.sqlite", "");
            str = str.replace(",", ".");
            str = str.replace("--", "-|");
            if (str.charAt(0) == '-') str = "|" + str.substring(1);
            splitted = str.split("-");
            for (int j = 0; j < splitted.length; j++) {
                if (splitted[j].charAt(0) == '|') {
                    splitted[j] = "-" + splitted[j].substring(1);
                }
            }
            // A name with no bounds is only kept as a fallback, so a later file that contains the
            // point still wins.
            if (splitted.length < 4) {
                ret = file;
                continue;
            }
            try {
                double west = Double.parseDouble(splitted[0]);
                double north = Double.parseDouble(splitted[1]);
                double east = Double.parseDouble(splitted[2]);
                double south = Double.parseDouble(splitted[3]);
                double lat = location.getLatitudeE6() / 1E6;
                double lon = location.getLongitudeE6() / 1E6;
                if (lat <= north && lat >= south && lon >= west && lon <= east) return osmDataFiles[i];
            } catch (NumberFormatException ignored) {

            }
        }
        return ret;
    }



    public static String getOsmDataPath() {
        return osmDataPath;
    }



    public static void setOsmDataPath(String osmDataPath) {
        OsmMap.osmDataPath = osmDataPath;
    }



    /**
     * Lists the files ending in "osm.sqlite". new File(null) throws NullPointerException, so the
     * path must be set first. listFiles gives null for a missing folder or an I/O error, and that
     * becomes an empty array.
     */
    @NotNull
    static File [] getOsmDataFiles() {
        File [] ret;
        File dir = new File(getOsmDataPath());
        ret = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(@NotNull File pathname) {
                return pathname.getName().endsWith("osm.sqlite");
            }
        });
        if (ret == null) ret = new File[0];
        return ret;
    }



    /**
     * Builds a full path under the OfflineMap folder of external storage, in the format the
     * parsers read; an empty display name adds no trailing dash. "%f" writes six decimals in the
     * default locale, so a comma may appear as the decimal separator, and the parsers turn it back
     * into a dot.
     */
    @NotNull
    public static String getMapFileNameFromDisplayName(@NotNull String displayName, @NotNull BoundingBox bbox) {
        return Environment.getExternalStorageDirectory()
                + "/"
                + "OfflineMap"
                + "/"
                + String.format("%f-%f-%f-%f%s.osm.sqlite", bbox.west, bbox.north, bbox.east, bbox.south, displayName.length() == 0 ? "" : "-" + displayName);
    }



    /**
     * Prefers getMapName. When that returns null, it takes everything after the fourth dash and
     * drops a ".osm" or ".osm.sqlite" suffix. Example: "a-b-c-d-Home.osm" fails to parse, so the
     * loop starts at 'H' and the result is "Home".
     */
    public static String getDisplayName(@NotNull File osmFile) {
        String ret = getMapName(osmFile);
        if (ret != null) return ret;
        ret = osmFile.getName();
        int start = -1;
        int dashes = 0;
        for (int i = 0; i < ret.length(); i++) {
            // The check runs before counting, so start lands just after the fourth dash; with
            // fewer than four dashes it stays -1 and the whole name is kept.
            if (dashes == 4) {
                start = i;
                break;
            }
            if (ret.charAt(i) == '-') dashes++;
        }
        if (start != -1) ret = ret.substring(start, ret.length());
        if (ret.endsWith(".osm")) ret = ret.substring(0, ret.length() - 4);
        else
        if (ret.endsWith(".osm.sqlite")) ret = ret.substring(0, ret.length() - 11);
        return ret;
    }



    /**
     * Compares ignoring case and returns the first match in the order the file system lists files,
     * or null.
     */
    @Nullable
    static File findMapByDisplayName(@NotNull String mapName) {
        File [] files = getOsmDataFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                String displayName = OsmMap.getDisplayName(files[i]);
                if (mapName.equalsIgnoreCase(displayName)) return file;
            }
        }
        return null;
    }







    /**
     * mkdir creates only the last folder level and its result is ignored.
     */
    public static void ensureMapDirCreated() {
        if (!new File(getOsmDataPath()).exists()) {
            new File(getOsmDataPath()).mkdir();
        }

    }



    /**
     * Matches plain names ending in "osm"; ".osm.sqlite" files end in "sqlite" and are left out.
     */
    @NotNull
    static File [] getOldOsmDataFiles() {
        File [] ret;
        File dir = new File(getOsmDataPath());
        ret = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(@NotNull File pathname) {
                return pathname.getName().endsWith("osm");
            }
        });
        if (ret == null) ret = new File[0];
        return ret;
    }


}
