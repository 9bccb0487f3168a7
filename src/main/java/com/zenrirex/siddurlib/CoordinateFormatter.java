/*
 * Formats a coordinate pair as decimal degrees with hemisphere letters instead of signs. For
 * example, (-33.5, 151.25) becomes "33.5° S, 151.25° E". Zero counts as N or E.
 */
package com.zenrirex.siddurlib;

import android.location.Location;

public class CoordinateFormatter {
    public static String formatCoordinates(double latitude, double longitude) {
        StringBuilder coordinates = new StringBuilder();
        boolean isNorth = latitude >= 0;
        coordinates.append(Location.convert(Math.abs(latitude), Location.FORMAT_DEGREES))
                .append("\u00b0 ")
                .append(isNorth ? "N" : "S");
        boolean isEast = longitude >= 0;
        longitude = Math.abs(longitude);
        coordinates.append(", ").append(Location.convert(longitude, Location.FORMAT_DEGREES))
                .append("\u00b0 ")
                .append(isEast ? "E" : "W");
        return coordinates.toString();
    }
}
