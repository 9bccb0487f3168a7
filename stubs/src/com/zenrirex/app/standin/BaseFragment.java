// TEMPORARY stand-in for com.zenrirex.app.BaseFragment (src/main/java/com/zenrirex/app/BaseFragment.java,
// still excluded from the build while the lead mends the framework). It holds only what
// RBAppTestService calls: getTitle(Context), the renamed BaseFragment.getScreenTitle(Context).
// Delete this file when the real BaseFragment compiles. It lives outside com/zenrirex/app/ so the
// pom's exclude of the real file does not also exclude it.
package com.zenrirex.app;

import android.content.Context;
import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
    public String getTitle(Context context) {
        return null;
    }
}
