/*
 * Shows why a user would create an account. Its single button pops back to the previous screen,
 * which is the sign-in screen when it is opened from the sign-in screen's link.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenrirex.app.AppConfig;

public class WhyCreateAccountFragment extends BaseFragment {

    private Button continueButton;

    private void bindViews() {
        continueButton = findView(R.id.btnContinueToLogin);
    }

    @NonNull
    @Override
    public String getScreenName() {
        return "SiddurLib - Why create account";
    }

    @Override
    public String getTitle(Context context) {
        // This is the same package-name check the sign-in screen uses, choosing a fixed English
        // title over the localized resource.
        if (AppConfig.packageName.contains("artscroll")) {
            return "Siddur Account";
        }

        return context.getString(R.string.my_zenrirex_account);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_why_create_account, container, false);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState, FragmentArguments arguments) {
        super.restoreState(savedInstanceState, arguments);
        setScreenInfo(true, "Why create account");
        // Must come before the listener is set, or continueButton is still null.
        bindViews();

        continueButton.setOnClickListener(new WhyCreateClickListener());

    }

    private class WhyCreateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnContinueToLogin) {
                // Uses the base popBackFragment, so no sign-in return flag is added here.
                popBackFragment();
            }
        }
    }
}
