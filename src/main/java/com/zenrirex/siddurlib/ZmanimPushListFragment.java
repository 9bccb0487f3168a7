/*
 * Lists the signed-in user's zmanim push reminders as fetched from the server. Without a login it
 * replaces itself with SignInFragment and shows a registration dialog. Tapping a row opens
 * EditZmanimPushFragment with the reminder bundled under "item", the key that screen reads back.
 * The add menu item opens it empty to create a new reminder.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrirex.app.BaseFragment.FragmentArguments;
import com.zenrirex.app.NavigationOptions;
import com.zenrirex.http.ApiCallbacks;
import com.zenrirex.siddurlib.model.ZmanimAlertLocation;
import com.zenrirex.siddurlib.sync.ApiRequest;
import com.zenrirex.siddurlib.sync.ServerSync;
import com.zenrirex.util.UiUtils;

import java.util.List;

public class ZmanimPushListFragment extends BaseFragment {
    private ProgressBar progressBar;
    private CardView noResultsCard;
    private ListView listView;
    private ZmanimPushAdapter adapter;
    private TextView overlayText;

    private void initViews() {
        progressBar = findView(R.id.progress_list);
        noResultsCard = findView(R.id.cardNoResults);
        overlayText = findView(R.id.overlay_text);
        listView = findView(R.id.listView);
    }

    @NonNull
    @Override
    public String getScreenName() {
        return "SiddurLib - ZmanimPushList";
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.zmanim_push_reminders);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_loading_cardlist, container, false);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState, FragmentArguments arguments) {
        super.restoreState(savedInstanceState, arguments);
        setScreenInfo(true, "ZmanimPushList");

        // Views are looked up on every restore, because the callbacks below use the fields.
        initViews();

        if (!SettingsUtils.isUserLoggedIn(activity)) {
            Bundle args = new Bundle();
            args.putString("ARG_KEY_BASE_FRAGMENT", ZmanimFragment.class.getName());
            args.putBoolean("ARG_KEY_HIDE_SKIP", true);
            // Not adding this to the back stack means leaving sign-in does not return to this
            // screen while the user is still signed out.
            navigateTo(SignInFragment.class, args, new NavigationOptions().setAddToBackStack(false));
            UiUtils.showDialog(activity, activity.getString(R.string.need_to_register_title), activity.getString(R.string.need_to_register_message),
                    activity.getString(R.string.dialog_ok));
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // The progress bar stays until the server replies. The list is made visible even on an
        // error, and the error is reported through the host's ProgressListener.
        ServerSync.getZmanimPushes(activity, new ApiCallbacks.ResponseCallback<ApiRequest.ApiResponse>() {
            @Override
            public void onResult(ApiRequest.ApiResponse response) {
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                if (response == null || response.hasError()) {
                    getProgressListener().showError(response);
                } else {
                    List<ZmanimAlertLocation> reminders = ZmanimAlertLocation.listFromJson(ZmanimAlertLocation.class, response.getDataArray());
                    // An empty result shows the no-results card. A non-empty one hides it, which
                    // clears a card left over from an earlier load.
                    if (reminders.size() == 0) {
                        noResultsCard.setVisibility(View.VISIBLE);
                    } else {
                        noResultsCard.setVisibility(View.GONE);
                    }
                    adapter = new ZmanimPushAdapter(reminders);
                    listView.setAdapter(adapter);
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                // The clicked position indexes straight into the adapter's reminder list, because
                // getItemId returns the position itself.
                ZmanimAlertLocation reminder = adapter.getReminder(position);
                Bundle args = new Bundle();
                args.putBundle("item", reminder.toBundle());
                navigateTo(EditZmanimPushFragment.class, args);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_with_add, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            navigateTo(EditZmanimPushFragment.newInstance());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps the reminder list in server order. Each row shows one reminder.
     */
    private class ZmanimPushAdapter extends BaseAdapter {
        private List<ZmanimAlertLocation> reminders;

        public ZmanimPushAdapter(List<ZmanimAlertLocation> reminders) {
            this.reminders = reminders;
        }

        @Override
        public Object getItem(int position) {
            return getReminder(position);
        }

        @Override
        public int getCount() {
            return reminders.size();
        }

        public ZmanimAlertLocation getReminder(int position) {
            return reminders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View listItem, ViewGroup parent) {
            // A recycled row is reused as is. Only its text is reset below.
            if (listItem == null) {
                listItem = LayoutInflater.from(activity).inflate(R.layout.item_simple_row, parent, false);
            }
            TextView titleText = listItem.findViewById(R.id.text1);

            ZmanimAlertLocation reminder = getReminder(position);
            // The row reads "zmanim name - location", using the Hebrew zmanim name when useHebrew
            // is on.
            titleText.setText(String.format("%s - %s",
                    SettingsUtils.useHebrew(activity) ? reminder.hebrewName : reminder.englishName, reminder.locationName));

            return listItem;
        }
    }
}
