package com.lorlazo.app.model;

/**
 * What the congregation's site serves: its settings and its pages as JSON text.
 */
public class SiteData {
    public Settings settings;
    public String pagesJson;

    public static class Settings {
        public String sponsorMessage;
        public String sponsorName;
        public String donateLabel;
    }
}
