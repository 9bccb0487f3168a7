package com.lorlazo.app.model;

import com.lorlazo.app.ResourceHelper;

/**
 * The app's settings, read from assets/config.json.
 */
public class AppConfig {
    public String serverUrl;
    /** The siddur account server (sign in, zmanim reminders). */
    public String accountServerUrl;
    /** Facebook log in is offered only with an app id. */
    public String facebookAppId;
    public String senderId;
    public Shul shul;
    public String donateUrl;
    public String poweredByUrl;
    public String otherAppsUrl;
    public String shareUrl;
    public Theme theme;
    public Options options;
    /** The home grid's cells and the drawer's first rows. */
    public NavItem[] navItems;
    /** Place search (Geonames' JSON search), its account name, and the elevation service (XML). */
    public String placesUrl;
    public String placesUser;
    public String elevationUrl;

    public static class Shul {
        public String name;
        public String address1;
        public String address2;
        public String city;
        public String state;
        public String zip;
        public String country;
        public String phone;
        public String email;
        public String website;
        public String latitude;
        public String longitude;
        public String currencySymbol;
        public String sponsorText;
    }

    /** The home screen's look. */
    public static class Theme {
        public String style;
        public String headerImageName;
        public String logoImageName;
        public String accentColor;
        public String primaryColor;

        public Integer getAccentColor() {
            return ResourceHelper.parseColor(accentColor);
        }

        public Integer getPrimaryColor() {
            return ResourceHelper.parseColor(primaryColor);
        }
    }

    public static class Options {
        public boolean isAshkenazi;
    }
}
