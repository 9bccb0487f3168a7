package com.zenrirex.siddurlib;

import com.zenrirex.http.ApiCallbacks;

//Allow fragment to communicate with its host activity
public interface ProgressListener {
    ActivityModuleSiddurLib getModule();
    void setLoading(boolean isLoading);
    void setNavigationEnabled(boolean isEnabled);
    /**
     * Callers pass null here when no response arrived at all.
     */
    void showError(ApiCallbacks.ApiResponse response);
}
