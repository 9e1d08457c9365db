/*
 * Binds the activity_subscription layout, exposing its buttons, plan and auto-renew cards,
 * auto-renew switch, payments list, toolbar and text views as typed, non-null fields. inflate
 * builds the tree and passes its root to bind. bind checks fourteen ids in a fixed order, casting
 * each found view to its field type, and creates the instance only when all of them are present.
 * The first id it cannot find ends in a NullPointerException whose message carries the resource
 * name.
 */
package com.mivano.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mivano.R;

import androidx.viewbinding.ViewBindings;

/**
 * The constructor is private, so every instance comes from bind and every public field refers to a
 * view found beneath the same root.
 */
public final class ActivitySubscriptionBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnBindCard;

  @NonNull
  public final MaterialButton btnExtend;

  @NonNull
  public final MaterialButton btnUnlinkCard;

  @NonNull
  public final MaterialCardView cardAutoRenew;

  @NonNull
  public final MaterialCardView cardCurrentPlan;

  /**
   * bind only finds and casts this list, so setting its adapter or layout manager is left to the
   * caller.
   */
  @NonNull
  public final RecyclerView paymentsRecyclerView;

  @NonNull
  public final SwitchMaterial switchAutoRenew;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvAutoRenewInfo;

  @NonNull
  public final TextView tvDaysLeftDetail;

  @NonNull
  public final TextView tvExpiryDateDetail;

  /**
   * Both this view and paymentsRecyclerView are required; the binding does not decide which one is
   * shown.
   */
  @NonNull
  public final TextView tvNoPayments;

  @NonNull
  public final TextView tvPaymentsHeader;

  @NonNull
  public final TextView tvPlanDetail;

  /**
   * Only stores references and does no checks; bind calls it after all fourteen lookups succeed.
   */
  private ActivitySubscriptionBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnBindCard, @NonNull MaterialButton btnExtend,
      @NonNull MaterialButton btnUnlinkCard, @NonNull MaterialCardView cardAutoRenew,
      @NonNull MaterialCardView cardCurrentPlan, @NonNull RecyclerView paymentsRecyclerView,
      @NonNull SwitchMaterial switchAutoRenew, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvAutoRenewInfo, @NonNull TextView tvDaysLeftDetail,
      @NonNull TextView tvExpiryDateDetail, @NonNull TextView tvNoPayments,
      @NonNull TextView tvPaymentsHeader, @NonNull TextView tvPlanDetail) {
    this.rootView = rootView;
    this.btnBindCard = btnBindCard;
    this.btnExtend = btnExtend;
    this.btnUnlinkCard = btnUnlinkCard;
    this.cardAutoRenew = cardAutoRenew;
    this.cardCurrentPlan = cardCurrentPlan;
    this.paymentsRecyclerView = paymentsRecyclerView;
    this.switchAutoRenew = switchAutoRenew;
    this.toolbar = toolbar;
    this.tvAutoRenewInfo = tvAutoRenewInfo;
    this.tvDaysLeftDetail = tvDaysLeftDetail;
    this.tvExpiryDateDetail = tvExpiryDateDetail;
    this.tvNoPayments = tvNoPayments;
    this.tvPaymentsHeader = tvPaymentsHeader;
    this.tvPlanDetail = tvPlanDetail;
  }

  /**
   * Returns the top view of the inflated tree, the same object that was passed to bind.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the root gets no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout parameters only; when attachToParent is true the root is added below,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout, and its subtree must hold all fourteen ids with matching
   * widget types. A view with the right id but another class throws ClassCastException at its cast
   * instead of the missing-view exception. For example, if btnExtend and toolbar are both absent,
   * the walk stops at btnExtend, and that is the only view the message names.
   */
  @NonNull
  public static ActivitySubscriptionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step assigns id before its lookup, so a break carries the failing id to the single
    // throw below; only a complete pass reaches the return inside the block.
    missingId: {
      id = R.id.btnBindCard;
      MaterialButton btnBindCard = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnBindCard == null) {
        break missingId;
      }

      id = R.id.btnExtend;
      MaterialButton btnExtend = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnExtend == null) {
        break missingId;
      }

      id = R.id.btnUnlinkCard;
      MaterialButton btnUnlinkCard = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnUnlinkCard == null) {
        break missingId;
      }

      id = R.id.cardAutoRenew;
      MaterialCardView cardAutoRenew = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (cardAutoRenew == null) {
        break missingId;
      }

      id = R.id.cardCurrentPlan;
      MaterialCardView cardCurrentPlan = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (cardCurrentPlan == null) {
        break missingId;
      }

      id = R.id.paymentsRecyclerView;
      RecyclerView paymentsRecyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (paymentsRecyclerView == null) {
        break missingId;
      }

      id = R.id.switchAutoRenew;
      SwitchMaterial switchAutoRenew = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
      if (switchAutoRenew == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvAutoRenewInfo;
      TextView tvAutoRenewInfo = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvAutoRenewInfo == null) {
        break missingId;
      }

      id = R.id.tvDaysLeftDetail;
      TextView tvDaysLeftDetail = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvDaysLeftDetail == null) {
        break missingId;
      }

      id = R.id.tvExpiryDateDetail;
      TextView tvExpiryDateDetail = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvExpiryDateDetail == null) {
        break missingId;
      }

      id = R.id.tvNoPayments;
      TextView tvNoPayments = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvNoPayments == null) {
        break missingId;
      }

      id = R.id.tvPaymentsHeader;
      TextView tvPaymentsHeader = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvPaymentsHeader == null) {
        break missingId;
      }

      id = R.id.tvPlanDetail;
      TextView tvPlanDetail = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvPlanDetail == null) {
        break missingId;
      }

      // The root cast comes last, after every child was found. Arguments must follow the
      // constructor's parameter order, because several share the types MaterialButton and TextView
      // and a swap would still compile.
      return new ActivitySubscriptionBinding((ConstraintLayout) rootView, btnBindCard, btnExtend,
          btnUnlinkCard, cardAutoRenew, cardCurrentPlan, paymentsRecyclerView, switchAutoRenew,
          toolbar, tvAutoRenewInfo, tvDaysLeftDetail, tvExpiryDateDetail, tvNoPayments,
          tvPaymentsHeader, tvPlanDetail);
    }
    // Resolves the id to a name such as com.mivano:id/tvPlanDetail, so the message names the
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure type is NullPointerException although nothing null is dereferenced, so code that
    // handles a missing view must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
