/*
 * Wraps the views of the card_subscription layout so callers get typed references instead of
 * repeated lookups. Either inflate overload builds the view tree and hands it to bind. bind
 * resolves the button, the inner container, the three row containers and the three text views by
 * ID and stores them in final fields. A binding is built only when every required view is found;
 * otherwise bind throws, naming the first ID that was missing.
 */
package com.mivano.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.mivano.R;

import androidx.viewbinding.ViewBindings;

public final class CardSubscriptionBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns the card type rather than a plain
   * View.
   */
  private final MaterialCardView rootView;

  public final MaterialButton btnShareKey;

  public final LinearLayout subscriptionCardInner;

  public final LinearLayout subscriptionRowAccount;

  public final LinearLayout subscriptionRowDays;

  public final LinearLayout subscriptionRowExpiry;

  public final TextView tvDaysLeft;

  public final TextView tvExpiryDate;

  public final TextView tvPlan;

  private CardSubscriptionBinding(MaterialCardView rootView,
      MaterialButton btnShareKey, LinearLayout subscriptionCardInner,
      LinearLayout subscriptionRowAccount, LinearLayout subscriptionRowDays,
      LinearLayout subscriptionRowExpiry, TextView tvDaysLeft,
      TextView tvExpiryDate, TextView tvPlan) {
    this.rootView = rootView;
    this.btnShareKey = btnShareKey;
    this.subscriptionCardInner = subscriptionCardInner;
    this.subscriptionRowAccount = subscriptionRowAccount;
    this.subscriptionRowDays = subscriptionRowDays;
    this.subscriptionRowExpiry = subscriptionRowExpiry;
    this.tvDaysLeft = tvDaysLeft;
    this.tvExpiryDate = tvExpiryDate;
    this.tvPlan = tvPlan;
  }

  @Override
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from a container.
   */
  public static CardSubscriptionBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static CardSubscriptionBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, even when attachToParent is true; the parent is passed only
    // so the root's layout params are resolved against it, and attaching is done by the addView
    // below.
    View root = inflater.inflate(R.layout.card_subscription, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  public static CardSubscriptionBinding bind(View rootView) {
    int id;
    missingId: {
      // id is set before each lookup, so when a lookup fails and breaks out of the block, id still
      // holds the ID that was not found; the checks run in the order listed, so only the first
      // missing view is reported.
      id = R.id.btnShareKey;
      MaterialButton btnShareKey = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnShareKey == null) {
        break missingId;
      }

      id = R.id.subscriptionCardInner;
      LinearLayout subscriptionCardInner = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (subscriptionCardInner == null) {
        break missingId;
      }

      id = R.id.subscriptionRowAccount;
      LinearLayout subscriptionRowAccount = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (subscriptionRowAccount == null) {
        break missingId;
      }

      id = R.id.subscriptionRowDays;
      LinearLayout subscriptionRowDays = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (subscriptionRowDays == null) {
        break missingId;
      }

      id = R.id.subscriptionRowExpiry;
      LinearLayout subscriptionRowExpiry = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (subscriptionRowExpiry == null) {
        break missingId;
      }

      id = R.id.tvDaysLeft;
      TextView tvDaysLeft = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvDaysLeft == null) {
        break missingId;
      }

      id = R.id.tvExpiryDate;
      TextView tvExpiryDate = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvExpiryDate == null) {
        break missingId;
      }

      id = R.id.tvPlan;
      TextView tvPlan = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvPlan == null) {
        break missingId;
      }

      // The root is cast without a check; a layout whose root is not a MaterialCardView makes this
      // throw ClassCastException.
      return new CardSubscriptionBinding((MaterialCardView) rootView, btnShareKey,
          subscriptionCardInner, subscriptionRowAccount, subscriptionRowDays, subscriptionRowExpiry,
          tvDaysLeft, tvExpiryDate, tvPlan);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
