/*
 * Offers six fixed donation amounts and a free-entry option, and opens a donation page with the
 * chosen amount. restoreState binds the views on every call, labels each preset with the
 * configured currency symbol, gives all seven layouts one shared listener and shows optional
 * sponsor text as linked HTML. A tapped preset inserts its tag into config.donateUrl. The
 * other-amount option opens a dialog and inserts the typed text instead. In both cases the URL is
 * opened only when mainActivity.canOpenUrl() returns true.
 */
package com.lorlazo.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlazo.app1180.R;
import com.zenrirex.app.BaseFragment;
import com.zenrirex.util.IntentHelper;

public class DonateFragment
  extends MainActivityFragment
{
  private TextView sponsorView;
  /**
   * Each preset layout must have a TextView as its first child, because restoreState casts
   * getChildAt(0) to TextView.
   */
  private LinearLayout amount18Layout;
  private LinearLayout amount36Layout;
  private LinearLayout amount50Layout;
  private LinearLayout amount100Layout;
  private LinearLayout amount180Layout;
  private LinearLayout amount360Layout;
  private LinearLayout otherAmountLayout;

  private void bindViews()
  {
    this.sponsorView = findView(R.id.tvSponsor);
    this.amount18Layout = findView(R.id.layout18);
    this.amount36Layout = findView(R.id.layout36);
    this.amount50Layout = findView(R.id.layout50);
    this.amount100Layout = findView(R.id.layout100);
    this.amount180Layout = findView(R.id.layout180);
    this.amount360Layout = findView(R.id.layout360);
    this.otherAmountLayout = findView(R.id.layoutOtherAmount);
  }

  @Override
  @NonNull
  public String getScreenName()
  {
    return "FragmentDonate";
  }
  @Override
  public String getTitle(Context context) {
    return context.getString(R.string.donate);
  }

  @Override
  protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Only inflates the layout; all binding happens in restoreState.
    return inflater.inflate(R.layout.fragment_donate, container, false);
  }

  @Override
  @SuppressLint({"SetTextI18n"})
  protected void restoreState(Bundle savedInstanceState, BaseFragment.FragmentArguments args)
  {
    super.restoreState(savedInstanceState, args);

    // Unlike the contact screen, this ignores viewReused and binds every time; the same text, tags
    // and listeners are simply set again.
    bindViews();

    View.OnClickListener donateClickListener = new DonateClickListener();
    this.amount18Layout.setOnClickListener(donateClickListener);
    this.amount36Layout.setOnClickListener(donateClickListener);
    this.amount50Layout.setOnClickListener(donateClickListener);
    this.amount100Layout.setOnClickListener(donateClickListener);
    this.amount180Layout.setOnClickListener(donateClickListener);
    this.amount360Layout.setOnClickListener(donateClickListener);
    this.otherAmountLayout.setOnClickListener(donateClickListener);

    // The order must match the layouts from 18 to 360. With the symbol "£", layout50 shows "£50"
    // while its tag stays "50".
    String[] presetAmounts = { "18", "36", "50", "100", "180", "360" };

    // Each preset layout shows the currency-prefixed amount and carries the raw amount as its tag
    ((TextView)this.amount18Layout.getChildAt(0)).setText(this.mainActivity.config.shul.currencySymbol + presetAmounts[0]);
    this.amount18Layout.setTag(presetAmounts[0]);
    ((TextView)this.amount36Layout.getChildAt(0)).setText(this.mainActivity.config.shul.currencySymbol + presetAmounts[1]);
    this.amount36Layout.setTag(presetAmounts[1]);
    ((TextView)this.amount50Layout.getChildAt(0)).setText(this.mainActivity.config.shul.currencySymbol + presetAmounts[2]);
    this.amount50Layout.setTag(presetAmounts[2]);
    ((TextView)this.amount100Layout.getChildAt(0)).setText(this.mainActivity.config.shul.currencySymbol + presetAmounts[3]);
    this.amount100Layout.setTag(presetAmounts[3]);
    ((TextView)this.amount180Layout.getChildAt(0)).setText(this.mainActivity.config.shul.currencySymbol + presetAmounts[4]);
    this.amount180Layout.setTag(presetAmounts[4]);
    ((TextView)this.amount360Layout.getChildAt(0)).setText(this.mainActivity.config.shul.currencySymbol + presetAmounts[5]);
    this.amount360Layout.setTag(presetAmounts[5]);

    // A null or empty sponsor text leaves the view as the layout defines it.
    if (!TextUtils.isEmpty(this.mainActivity.config.shul.sponsorText)) {
      // sponsorText is inserted as-is, so any markup it contains is parsed by Html.fromHtml
      // together with the wrapper.
      String sponsorHTML = String.format("<div style=\"font-family:Helvetica;color:white\">%s</div>", this.mainActivity.config.shul.sponsorText);
      this.sponsorView.setText(Html.fromHtml(sponsorHTML));
      // Linkify.ALL makes web addresses, email addresses, phone numbers and map addresses
      // clickable, and LinkMovementMethod lets taps reach those links.
      Linkify.addLinks(this.sponsorView, Linkify.ALL);
      this.sponsorView.setMovementMethod(LinkMovementMethod.getInstance());
    }
  }

  private class DonateClickListener
    implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      // Every id except the other-amount layout goes to default, which reads the preset tag;
      // tapping layout100, for example, puts "100" in the URL.
      switch (v.getId()) {
        case R.id.layoutOtherAmount:
          showOtherAmountDialog();
          break;
        default:
        {
          // The donation URL template holds an AMTTOPAY placeholder for the amount
          String url = mainActivity.config.donateUrl.replace("AMTTOPAY", (String)v.getTag());
          if (mainActivity.canOpenUrl()) {
            IntentHelper.openUrl(mainActivity, url);
          }
          break;
        }
      }
    }
    /**
     * The custom view is inflated with no parent because the dialog supplies its own container
     * when setView is used.
     */
    private void showOtherAmountDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
      builder.setTitle(R.string.other_amount);

      LayoutInflater inflater = LayoutInflater.from(mainActivity);
      View view = inflater.inflate(R.layout.dialog_other_amount, null, false);
      builder.setView(view);

      final EditText amountField = view.findViewById(R.id.etAmt);
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The text is used exactly as typed, so an empty field inserts an empty string.
          String amount = amountField.getText().toString();
          String url = mainActivity.config.donateUrl.replace("AMTTOPAY", amount);
          if (mainActivity.canOpenUrl())
            IntentHelper.openUrl(mainActivity, url);
        }
      });
      // A null listener means Cancel only closes the dialog.
      builder.setNegativeButton(android.R.string.cancel, null);
      builder.create().show();
      // Posting waits until the field has been attached after show(), so the keyboard request has
      // a live view to target.
      amountField.post(new Runnable() {
        @Override
        public void run() {
          InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
          // When the service is unavailable, the keyboard is not shown and the field does not take
          // focus.
          if (imm != null)
          {
            imm.showSoftInput(amountField, InputMethodManager.SHOW_IMPLICIT);
            amountField.requestFocus();
          }
        }
      });
    }
  }
}
