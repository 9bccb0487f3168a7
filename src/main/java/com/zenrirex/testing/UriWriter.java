package com.zenrirex.testing;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Receives URI lists grouped under a key and appends them to a builder; flush finishes any pending
 * output.
 */
public interface UriWriter {

    void appendUris(StringBuilder sb, String key, ArrayList<Uri> uris);

    void flush();

}
