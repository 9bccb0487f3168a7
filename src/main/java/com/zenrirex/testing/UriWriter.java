package com.zenrirex.testing;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Adds its own lines to a report, separated by the given newLine, and the URIs of its files to the
 * report's attachments; flush finishes any pending output.
 */
public interface UriWriter {

    void appendUris(StringBuilder report, String newLine, ArrayList<Uri> attachments);

    void flush();

}
