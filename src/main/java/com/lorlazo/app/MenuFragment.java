/*
 * Fills the navigation drawer with a sectioned list of the configured nav items, leaving out those
 * whose link is "website". If the site's pagesJson has any keys, a "MORE PAGES" header follows,
 * then each key's pages, with each page's children listed as indented rows after it. A tap opens
 * the row's url through the activity and closes the drawer. Each loadMenu call builds a new
 * adapter, while the logo footer is created and attached only once. The screen title is the last
 * pagesJson key read, and stays null until one is read.
 */
package com.lorlazo.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrirex.app.BaseFragment;
import com.zenrirex.util.Flags;
import com.zenrirex.widget.SectionedListAdapter;
import com.lorlazo.app.model.NavItem;
import com.lorlazo.app1180.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuFragment extends MainActivityFragment {

	private ListView menuList;
	private MenuAdapter menuAdapter;
	private String sectionTitle;

	private void bindViews() {
		menuList = findView(R.id.listView1);
	}

	@NonNull
	@Override
	public String getScreenName() {
		return "FragmentMenu";
	}

	private View footerView;

	/**
	 * Set in loadMenu from the pagesJson keys, so it stays null when there are none.
	 */
	@Override
	public String getTitle(Context context) {
		return sectionTitle;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_menu, container, false);
	}

	@Override
	protected void restoreState(Bundle savedInstanceState, BaseFragment.FragmentArguments args) {
		super.restoreState(savedInstanceState, args);

		// Only a fresh view builds the menu and the click listener; a reused view keeps its
		// adapter as it is.
		if (!args.viewReused) {
			bindViews();

			loadMenu();

			menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				@SuppressLint("RtlHardcoded")
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					MenuRow item = (MenuRow) menuAdapter.getItem(position);
					mainActivity.openUrl(item.url);
					mainActivity.drawer.closeDrawer(Gravity.LEFT);
				}
			});
		}
	}

	/**
	 * Creates a new MenuAdapter on each call, so running it again replaces the rows instead of
	 * appending to them; the footer is guarded separately below.
	 */
	public void loadMenu() {
		menuAdapter = new MenuAdapter();

		for (NavItem item : MyApplication.getConfig(mainActivity).navItems) {
			// Items linking to "website" are left out of the drawer list.
			if (!Flags.equalsNullSafe(item.link, "website")) {
				menuAdapter.addItem(new MenuRow(item));
			}
		}

		try {
			// Without site data the menu shows just the configured items; a malformed pagesJson
			// leads to JSONException, which is only logged. "MORE PAGES" heads the pages, if any.
			JSONObject obj = new JSONObject(mainActivity.siteData != null && mainActivity.siteData.pagesJson != null
					? mainActivity.siteData.pagesJson : "{}");

			Iterator<String> keys = obj.keys();


			if (keys.hasNext()) {
				menuAdapter.addSection("MORE PAGES");
			}

			while (keys.hasNext()) {

				// The title follows each key in turn, and the options menu is invalidated each
				// time so the activity can redraw it; with several keys, the last one wins.
				sectionTitle = keys.next();
				mainActivity.supportInvalidateOptionsMenu();
				Object val = obj.get(sectionTitle);
				// A value that is not an array is skipped. Each entry needs "title" and "url",
				// since getString throws otherwise and the catch ends the loop, keeping the rows
				// added so far. "children" is optional.
				if (val instanceof JSONArray) {
					JSONArray subarray = (JSONArray) val;
					for (int i = 0; i < subarray.length(); i++) {
						JSONObject jsonObject = subarray.getJSONObject(i);
						MenuRow item = new MenuRow(jsonObject.getString("title"), jsonObject.getString("url"), false);
						menuAdapter.addItem(item);
						JSONArray children = jsonObject.optJSONArray("children");
						if (children != null) {
							for (int j = 0; j < children.length(); j++) {
								JSONObject jsonChild = children.getJSONObject(j);
								MenuRow childItem = new MenuRow(jsonChild.getString("title"), jsonChild.getString("url"), true);
								menuAdapter.addItem(childItem);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// footerView survives across calls, so the footer is inflated and added only once even if
		// loadMenu runs again.
		if (footerView == null) {
			footerView = LayoutInflater.from(mainActivity).inflate(R.layout.footer_menu, menuList, false);
			footerView.findViewById(R.id.ivPoweredByLorlaZo).setOnClickListener(mainActivity.clickHandler);

			// Not selectable, so a tap beside the logo is no menu row.
			menuList.addFooterView(footerView, null, false);
		}

		menuList.setAdapter(menuAdapter);
	}

	private class MenuAdapter extends SectionedListAdapter {

		@Override
		public View getItemView(int position, View v, ViewGroup parent, int id, Object item) {
			return createItemView(position, v, parent, id, (MenuRow) item);
		}

		@Override
		public View getSectionView(int position, View v, ViewGroup parent, int id, Object header) {
			return createHeaderView(position, v, parent, id, (String) header);
		}

		/**
		 * Rows are recycled, so the icon, overlay, typeface, padding and background are set on
		 * every call to clear the previous row's state. Top-level rows are bold with 16dp padding
		 * all round; child rows are plain and indented 64dp on the left.
		 */
		public View createItemView(int position, View v, ViewGroup parent, int id, MenuRow item) {
			if (v == null) {
				LayoutInflater inflater = LayoutInflater.from(mainActivity);
				v = inflater.inflate(R.layout.item_menu, parent, false);
			}

			ImageView iconImage = v.findViewById(R.id.ivIcon);
			TextView titleText = v.findViewById(R.id.tvTitle);
			TextView overlayText = v.findViewById(R.id.tvIconOverlay);


			titleText.setText(item.title);

			if (item.iconRes == null) {
				iconImage.setVisibility(View.GONE);
				overlayText.setVisibility(View.GONE);
			} else {
				iconImage.setVisibility(View.VISIBLE);
				iconImage.setImageResource(item.iconRes);
				// Only the donate row shows the site's donate label, once the site data is loaded.
				if (item.iconRes == R.drawable.donate && mainActivity.siteData != null) {
					overlayText.setVisibility(View.VISIBLE);
					overlayText.setText(mainActivity.siteData.settings.donateLabel);
				} else {
					overlayText.setVisibility(View.GONE);
				}
			}

			int paddingPx = Flags.dpToPx(16f, mainActivity);
			int childIndentPx = Flags.dpToPx(64f, mainActivity);
			if (item.isChild) {
				titleText.setTypeface(null, Typeface.NORMAL);
				v.setPadding(childIndentPx, paddingPx, paddingPx, paddingPx);
			} else {
				titleText.setTypeface(null, Typeface.BOLD);
				v.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

			}
			// Even ids get gray1_dark and odd ids gray2_light, giving alternating row shades.
			v.setBackgroundColor(ContextCompat.getColor(mainActivity, id % 2 == 0 ? R.color.gray1_dark : R.color.gray2_light));

			return v;
		}

		public View createHeaderView(int position, View v, ViewGroup parent, int id, String item) {
			if (v == null) {
				LayoutInflater inflater = LayoutInflater.from(mainActivity);
				v = inflater.inflate(R.layout.header_menu, parent, false);
			}

			TextView title = v.findViewById(R.id.tvTitle);
			title.setText(item);

			return v;
		}
	}

	/**
	 * Rows built from a NavItem carry that item's icon. Rows from pagesJson have none, so
	 * createItemView hides their icon and overlay.
	 */
	private class MenuRow {

		final String title;
		final String url;
		final boolean isChild;
		final Integer iconRes;

		MenuRow(NavItem item) {
			this.title = item.title;
			this.url = item.link;
			this.iconRes = item.getIconRes(mainActivity);
			this.isChild = false;
		}

		MenuRow(String title, String url, boolean isChild) {
			this.title = title;
			this.url = url;
			this.iconRes = null;
			this.isChild = isChild;
		}
	}
}
