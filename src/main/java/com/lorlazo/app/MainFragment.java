/*
 * Builds the home screen: a header with today's civil date, Hebrew date and weekly parsha, a
 * three-column grid of the configured navigation items, and a footer. When the view is new rather
 * than reused, restoreState binds the top views, picks the header layout and color theme from the
 * configured style, routes clicks to the activity's shared handler and builds the grid. The dates
 * are rebound on every restore. The theme field must be set before setupGrid, because the adapter
 * picks its row layouts from it. The sponsor line and the donate overlays are filled in when the
 * activity's data request calls back.
 */
package com.lorlazo.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrirex.app.BaseFragment;
import com.zenrirex.jewishutil.HebrewDate;
import com.zenrirex.jewishutil.WeeklyParsha;
import com.zenrirex.util.DateFormats;
import com.zenrirex.widget.AutoShrinkTextView;
import com.zenrirex.widget.BaseViewHolder;
import com.lorlazo.app.model.NavItem;
import com.lorlazo.app1180.R;

public class MainFragment extends MainActivityFragment {

	private RelativeLayout rootLayout;
	private FrameLayout headerFrame;
	private RecyclerView navGrid;
	private RelativeLayout footerLayout;
	private TextView shareAltText;
	private ImageView poweredByImage;
	private TextView otherAppsText;

	private ImageView logoImage;
	private LinearLayout datesLayout;
	private AutoShrinkTextView englishDateText;
	private AutoShrinkTextView hebrewDateEngText;
	private AutoShrinkTextView hebrewDateHebText;
	private AutoShrinkTextView parshaText;
	private AutoShrinkTextView parshaHebText;
	private TextView sponsorText;
	private ImageView headerImage;

	private GridAdapter adapter;
	private HeaderStyle headerStyle;
	private ColorTheme theme;

	/**
	 * Finds only the views of fragment_main itself; the date and header views are found later, in
	 * bindDateViews, once a header layout has been inflated.
	 */
	private void bindTopViews() {
		rootLayout = findView(R.id.layRoot);
		headerFrame = findView(R.id.frameHeader);
		navGrid = findView(R.id.navGrid);
		footerLayout = findView(R.id.layFooter);

		shareAltText = findView(R.id.tvShareAlt);
		poweredByImage = findView(R.id.ivPoweredByLorlaZo);
		otherAppsText = findView(R.id.tvOtherJewishApps);
	}

	private void bindDateViews() {
		logoImage = findView(R.id.ivLogo);
		datesLayout = findView(R.id.layoutDatesBg);
		englishDateText = findView(R.id.tvEnglishDate);
		hebrewDateEngText = findView(R.id.tvHebrewDateEng);
		hebrewDateHebText = findView(R.id.tvHebrewDateHeb);
		parshaText = findView(R.id.tvParsha);
		parshaHebText = findView(R.id.tvParshaHeb);

		sponsorText = findView(R.id.tvSponsor);

		headerImage = findView(R.id.ivHeader);
	}

	@NonNull
	@Override
	public String getScreenName() {
		return "FragmentMain";
	}

	@Override
	public String getTitle(Context context) {
		return "Riverside Congregation";
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main, container, false);
	}

	@Override
	protected void restoreState(Bundle savedInstanceState, BaseFragment.FragmentArguments args) {
		super.restoreState(savedInstanceState, args);

		// A reused view keeps its bindings, listeners and adapter, so only the dates are
		// refreshed; running this block again would inflate a second header into headerFrame.
		if (!args.viewReused) {
			bindTopViews();
			// Must run before the listeners below, since sponsorText is only found once the header
			// layout is inflated, and before setupGrid, which reads the theme this sets.
			applyHeaderFromSettings();

			MainActivity.ClickHandler clickListener = mainActivity.clickHandler;
			poweredByImage.setOnClickListener(clickListener);
			otherAppsText.setOnClickListener(clickListener);
			shareAltText.setOnClickListener(clickListener);

			// sponsorText comes from the inflated header layout and is checked for null before
			// use; it stays blank until refreshSponsor's callback fills it.
			if (sponsorText != null) {
				sponsorText.setOnClickListener(clickListener);
				sponsorText.setText("");
			}

			setupGrid();
		}

		bindDates();
	}

	private void applyHeaderFromSettings() {
		// Any style other than "light_imageHeader", "default" and unknown values included, falls
		// back to the default header and normal theme.
		switch (MyApplication.getConfig(mainActivity).theme.style) {
			case "light_imageHeader":
				applyHeaderStyle(HeaderStyle.LIGHT_IMAGE_HEADER);
				applyLightTheme();
				break;
			case "default":
			default:
				applyHeaderStyle(HeaderStyle.DEFAULT);
				applyNormalTheme();
				break;
		}
	}

	/**
	 * Inflates the header layout for the style into headerFrame and binds the date views from it.
	 * Only LIGHT_IMAGE_HEADER looks up a header image and a logo by their configured names; for
	 * DEFAULT both ids stay null and the images stay as the layout defines them.
	 */
	private void applyHeaderStyle(HeaderStyle style) {
		Integer layoutId = null;
		Integer headerImageId = null;
		Integer logoId = null;

		// Stored first, since applyLightTheme reads it to decide whether the English date gets the
		// accent background.
		headerStyle = style;

		switch (style) {
			case LIGHT_IMAGE_HEADER:
				layoutId = R.layout.fragment_main_light_image_header;
				headerImageId = ResourceHelper.getDrawableId(mainActivity, MyApplication.getConfig(mainActivity).theme.headerImageName);
				logoId = ResourceHelper.getDrawableId(mainActivity, MyApplication.getConfig(mainActivity).theme.logoImageName);
				break;
			case DEFAULT:
			default:
				layoutId = R.layout.fragment_main_header_default;
				break;
		}

		LayoutInflater.from(mainActivity).inflate(layoutId, headerFrame, true);

		// Has to follow the inflate, because the date, logo, sponsor and header image views live
		// in the header layout just attached.
		bindDateViews();

		if (headerImageId != null) {
			headerImage.setImageResource(headerImageId);
		}

		if (logoId != null) {
			logoImage.setImageResource(logoId);
		}
	}

	/**
	 * Sets a light background and tighter grid padding. When an accent color is configured, it
	 * colors the footer and, for the image header, the English date strip; a null accent leaves
	 * both as their layouts define them.
	 */
	private void applyLightTheme() {
		rootLayout.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.light_bg));

		final Resources resources = mainActivity.getResources();
		final int padding = resources.getDimensionPixelSize(R.dimen.gridPaddingTight);
		navGrid.setPadding(padding, padding, padding, padding);

		theme = ColorTheme.LIGHT;

		Integer bgColor = MyApplication.getConfig(mainActivity).theme.getAccentColor();
		if (bgColor != null) {
			footerLayout.setBackgroundColor(bgColor);

			switch (headerStyle) {
				case LIGHT_IMAGE_HEADER:
					englishDateText.setBackgroundColor(bgColor);
					break;
			}
		}

		// The drawable is mutated first, so the tint stays on this view and not on the drawer's.
		DrawableCompat.setTint(poweredByImage.getDrawable().mutate(), Color.WHITE);
	}

	/**
	 * Colors the dates strip with the configured primary color, if there is one; the root, footer
	 * and grid keep their layout defaults.
	 */
	private void applyNormalTheme() {
		theme = ColorTheme.NORMAL;

		Integer bgColor = MyApplication.getConfig(mainActivity).theme.getPrimaryColor();
		if (bgColor != null) {
			datesLayout.setBackgroundColor(bgColor);
		}
	}

	private void setupGrid() {
		// The adapter reads theme here, so one of the apply*Theme methods must already have run.
		adapter = new GridAdapter(MyApplication.getConfig(mainActivity).navItems, theme);

		// Three columns; ItemSpanSizeLookup widens a lone last item to a full row.
		final GridLayoutManager layoutManager = new GridLayoutManager(mainActivity, 3);
		layoutManager.setSpanSizeLookup(new ItemSpanSizeLookup());
		navGrid.setLayoutManager(layoutManager);
		navGrid.setNestedScrollingEnabled(false);
		navGrid.setHasFixedSize(true);

		layoutManager.setAutoMeasureEnabled(true);

		navGrid.setAdapter(adapter);
	}

	public class ItemSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
		@Override
		public int getSpanSize(int position) {
			final int spanSize;
			// Type 0 is an ordinary one-column cell; type 1, which the adapter returns only for a
			// lone last item, takes all three columns.
			final int viewType = adapter.getItemViewType(position);
			switch (viewType) {
				//Item view
				case 0:
					spanSize = 1;
					break;
				//Footer
				case 1:
					spanSize = 3;
					break;
				default:
					spanSize = -1;
					break;
			}

			return spanSize;
		}
	}

	/**
	 * Builds a new HebrewDate and shows its civil date and its transliterated and Hebrew forms.
	 * The Ashkenazi option is applied after those strings are formatted and before the parsha is
	 * computed from the same date; the sponsor refresh then starts.
	 */
	private void bindDates() {
		final HebrewDate hdate = new HebrewDate();
		englishDateText.setText(DateFormats.longDate.format(hdate.calendar.getTime()));
		hebrewDateEngText.setText(hdate.formatDate());
		hebrewDateHebText.setText(hdate.formatHebrewDate());

		final WeeklyParsha parsha = new WeeklyParsha();
		final boolean isAshkenazi = MyApplication.getConfig(mainActivity).options.isAshkenazi;
		hdate.setAshkenazi(isAshkenazi);
		parsha.setDate(hdate);
		parshaText.setText(parsha.getName());
		parshaHebText.setText(parsha.getHebrewName());

		refreshSponsor();
	}

	/**
	 * Loads cached site data first when none is in memory, then passes a callback to requestData.
	 * The callback applies the data and rebinds the grid so donate overlays pick up the label. It
	 * then sets the sponsor line: sponsorMessage as it is if not empty, otherwise sponsorName put
	 * through the sponsored_by_ format string, otherwise blank.
	 */
	private void refreshSponsor() {
		if (mainActivity.siteData == null) {
			mainActivity.loadCachedData();
		}

		mainActivity.requestData(new Runnable() {
			@Override
			public void run() {
				mainActivity.applyData();

				adapter.notifyDataSetChanged();

				if (sponsorText != null) {
					String sponsoredBy = mainActivity.siteData.settings.sponsorMessage;
					if (!TextUtils.isEmpty(sponsoredBy)) {
						sponsorText.setText(sponsoredBy);
					} else {
						sponsoredBy = mainActivity.siteData.settings.sponsorName;
						if (TextUtils.isEmpty(sponsoredBy)) {
							sponsorText.setText("");
						} else {
							sponsorText.setText(String.format(mainActivity.getString(R.string.sponsored_by_), sponsoredBy));
						}
					}
				}
			}
		});
	}

	/**
	 * Holds one grid cell. The link is kept from the last bindItem, so a tap opens the item the
	 * cell currently shows, even after the holder is recycled.
	 */
	public class GridItemHolder extends BaseViewHolder implements
			View.OnClickListener {

		private LinearLayout itemLayout;
		private ImageView itemIcon;
		private TextView overlayText;
		private TextView titleText;
		private String url;

		private void bindViews() {
			itemLayout = findView(R.id.layoutItem);
			itemIcon = findView(R.id.ivItem);
			overlayText = findView(R.id.tvItemOverlay);
			titleText = findView(R.id.tvItem);
		}

		GridItemHolder(View row) {
			super(row);

			bindViews();

			itemLayout.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			mainActivity.openUrl(url);
		}

		/**
		 * The overlay is checked for null before use. When present, it is shown only for the
		 * donate icon once site data exists, and hidden otherwise so a recycled cell drops an
		 * earlier label.
		 */
		void bindItem(NavItem item) {
			final int iconId = item.getIconRes(itemIcon.getContext());
			itemIcon.setImageResource(iconId);
			titleText.setText(item.title);

			url = item.link;

			//Show the amount to donate if applicable
			if (overlayText != null) {
				if (iconId == R.drawable.donate && mainActivity.siteData != null) {
					overlayText.setVisibility(View.VISIBLE);
					overlayText.setText(mainActivity.siteData.settings.donateLabel);
				} else {
					overlayText.setVisibility(View.GONE);
				}
			}
		}
	}

	public class GridAdapter extends RecyclerView.Adapter {

		private final NavItem items[];

		private final int itemLayoutRes;
		private final int footerLayoutRes;

		GridAdapter(NavItem items[], ColorTheme theme) {
			this.items = items;

			switch (theme) {
				case LIGHT:
					itemLayoutRes = R.layout.item_grid_light;
					footerLayoutRes = R.layout.item_grid_full_span_light_footer;
					break;
				case NORMAL:
				default:
					itemLayoutRes = R.layout.item_grid;
					footerLayoutRes = R.layout.item_grid_full_span;
					break;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}

		/**
		 * Both view types use GridItemHolder and differ only in layout, so the full-width row is
		 * bound and clicked like any other item.
		 */
		public GridItemHolder createHolder(ViewGroup parent, int viewType) {
			final int layoutRes;

			switch (viewType) {
				case 1:
					layoutRes = footerLayoutRes;
					break;
				default:
					layoutRes = itemLayoutRes;
					break;
			}

			return new GridItemHolder(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindHolder((GridItemHolder) holder, position);
		}

		public void bindHolder(GridItemHolder holder, int position) {
			holder.bindItem(items[position]);
		}

		@Override
		public int getItemCount() {
			return items.length;
		}

		/**
		 * Marks the last item as the full-width type only when it would sit alone in the last row.
		 * For example, 7 items give 7 % 3 = 1, so position 6 returns 1 and spans the row under two
		 * full rows. With 8 items the remainder is 2, so both items of the last row stay ordinary
		 * cells.
		 */
		@Override
		public int getItemViewType(int position) {
			final int leftOver = items.length % 3;

			if (leftOver == 1 && position == items.length - 1) {
				return 1;
			}

			return 0;
		}
	}

	public enum HeaderStyle {
		DEFAULT,
		LIGHT_IMAGE_HEADER
	}

	public enum ColorTheme {
		NORMAL,
		LIGHT
	}
}
