/*
 * Gives typed, non-null access to the views of the activity_main layout. Either inflate overload
 * builds the view tree and hands its root to bind. bind looks up each required view by id in a
 * fixed order, casts it to its expected widget type, and stops at the first one it cannot find.
 * Only when every lookup succeeds does bind call the private constructor, so a built instance has
 * every field set. The subscriptionCard entry holds a nested CardSubscriptionBinding made from the
 * matching view rather than the view itself, and a missing view ends in a NullPointerException
 * whose message carries that view's resource name.
 */
package com.mivano.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mivano.R;
import com.mivano.ui.AdaptiveScrollView;

import androidx.viewbinding.ViewBindings;

/**
 * Instances come only from bind, since the constructor is private, so every public field refers to
 * a view that was found beneath the same root and none of them can change afterwards.
 */
public final class ActivityMainBinding {
  /**
   * Kept private and reached through getRoot; it is the very object passed to bind, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView announcementCard;

  @NonNull
  public final MaterialButton announcementDismiss;

  @NonNull
  public final FrameLayout announcementOverlay;

  @NonNull
  public final TextView announcementText;

  @NonNull
  public final TextView appTitle;

  @NonNull
  public final TextView appTitleAccent;

  @NonNull
  public final LinearLayout bottomNavRow;

  @NonNull
  public final MaterialButton btnChangeIp;

  @NonNull
  public final MaterialButton btnInfoPage;

  @NonNull
  public final MaterialButton btnModeNote;

  @NonNull
  public final MaterialButton btnSelectApps;

  @NonNull
  public final MaterialButton btnVpnPage;

  @NonNull
  public final TextView countryText;

  @NonNull
  public final TextView egressDisclaimerHint;

  @NonNull
  public final TextView internetCheckText;

  @NonNull
  public final LinearLayout logoContainer;

  @NonNull
  public final LinearLayout mainContentColumn;

  /**
   * AdaptiveScrollView is this app's own class; bind casts the found view to it, so the layout
   * must use that class for this id or a ClassCastException follows.
   */
  @NonNull
  public final AdaptiveScrollView mainScroll;

  @NonNull
  public final Space mainSpacer;

  @NonNull
  public final ImageView mapRussia;

  @NonNull
  public final TextView modeLabel;

  @NonNull
  public final LinearLayout modeRow;

  @NonNull
  public final FrameLayout modeSection;

  @NonNull
  public final SwitchMaterial modeToggle;

  @NonNull
  public final TextView modeValue;

  @NonNull
  public final LinearLayout serverIpRow;

  @NonNull
  public final TextView serverIpText;

  @NonNull
  public final TextView statusText;

  /**
   * Unlike the other fields this holds a binding, not a view; the views inside that part of the
   * layout are reached through the fields of CardSubscriptionBinding.
   */
  @NonNull
  public final CardSubscriptionBinding subscriptionCard;

  @NonNull
  public final TextView transportIndicator;

  @NonNull
  public final CardView vpnButton;

  @NonNull
  public final ImageView vpnIcon;

  /**
   * Only stores references and does no checks of its own, relying on bind having found every view
   * first.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView announcementCard, @NonNull MaterialButton announcementDismiss,
      @NonNull FrameLayout announcementOverlay, @NonNull TextView announcementText,
      @NonNull TextView appTitle, @NonNull TextView appTitleAccent,
      @NonNull LinearLayout bottomNavRow, @NonNull MaterialButton btnChangeIp,
      @NonNull MaterialButton btnInfoPage, @NonNull MaterialButton btnModeNote,
      @NonNull MaterialButton btnSelectApps, @NonNull MaterialButton btnVpnPage,
      @NonNull TextView countryText, @NonNull TextView egressDisclaimerHint,
      @NonNull TextView internetCheckText, @NonNull LinearLayout logoContainer,
      @NonNull LinearLayout mainContentColumn, @NonNull AdaptiveScrollView mainScroll,
      @NonNull Space mainSpacer, @NonNull ImageView mapRussia, @NonNull TextView modeLabel,
      @NonNull LinearLayout modeRow, @NonNull FrameLayout modeSection,
      @NonNull SwitchMaterial modeToggle, @NonNull TextView modeValue,
      @NonNull LinearLayout serverIpRow, @NonNull TextView serverIpText,
      @NonNull TextView statusText, @NonNull CardSubscriptionBinding subscriptionCard,
      @NonNull TextView transportIndicator, @NonNull CardView vpnButton,
      @NonNull ImageView vpnIcon) {
    this.rootView = rootView;
    this.announcementCard = announcementCard;
    this.announcementDismiss = announcementDismiss;
    this.announcementOverlay = announcementOverlay;
    this.announcementText = announcementText;
    this.appTitle = appTitle;
    this.appTitleAccent = appTitleAccent;
    this.bottomNavRow = bottomNavRow;
    this.btnChangeIp = btnChangeIp;
    this.btnInfoPage = btnInfoPage;
    this.btnModeNote = btnModeNote;
    this.btnSelectApps = btnSelectApps;
    this.btnVpnPage = btnVpnPage;
    this.countryText = countryText;
    this.egressDisclaimerHint = egressDisclaimerHint;
    this.internetCheckText = internetCheckText;
    this.logoContainer = logoContainer;
    this.mainContentColumn = mainContentColumn;
    this.mainScroll = mainScroll;
    this.mainSpacer = mainSpacer;
    this.mapRussia = mapRussia;
    this.modeLabel = modeLabel;
    this.modeRow = modeRow;
    this.modeSection = modeSection;
    this.modeToggle = modeToggle;
    this.modeValue = modeValue;
    this.serverIpRow = serverIpRow;
    this.serverIpText = serverIpText;
    this.statusText = statusText;
    this.subscriptionCard = subscriptionCard;
    this.transportIndicator = transportIndicator;
    this.vpnButton = vpnButton;
    this.vpnIcon = vpnIcon;
  }

  /**
   * Returns the top view of the inflated tree, the same object that was passed to bind.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): there is no parent to size the root against and
   * nothing is attached.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because it is dereferenced to add the
   * root.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed so the inflater can build layout parameters that fit it, but attaching is
    // left false here and done by the addView below, so the root is added at most once and only
    // when asked.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so with attachToParent true a missing view throws when the root
    // is already inside parent.
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout, and its subtree must hold every id below with the
   * matching widget type. Each lookup uses ViewBindings.findChildViewById, which yields null when
   * no view beneath rootView has the id. For example, if modeRow and vpnIcon are both absent, the
   * walk stops at modeRow, the exception names modeRow, and vpnIcon is never searched for.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // One throw after this labelled block serves every check. Because each step assigns id before
    // its lookup, a break carries out the failing id, and only a complete pass reaches the return
    // inside the block.
    missingId: {
      id = R.id.announcementCard;
      // Each found view is cast to the field's declared type, so a view that has the id but a
      // different class throws ClassCastException here instead of the missing-view exception.
      MaterialCardView announcementCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (announcementCard == null) {
        break missingId;
      }

      id = R.id.announcementDismiss;
      MaterialButton announcementDismiss = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (announcementDismiss == null) {
        break missingId;
      }

      id = R.id.announcementOverlay;
      FrameLayout announcementOverlay = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (announcementOverlay == null) {
        break missingId;
      }

      id = R.id.announcementText;
      TextView announcementText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (announcementText == null) {
        break missingId;
      }

      id = R.id.appTitle;
      TextView appTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (appTitle == null) {
        break missingId;
      }

      id = R.id.appTitleAccent;
      TextView appTitleAccent = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (appTitleAccent == null) {
        break missingId;
      }

      id = R.id.bottomNavRow;
      LinearLayout bottomNavRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (bottomNavRow == null) {
        break missingId;
      }

      id = R.id.btnChangeIp;
      MaterialButton btnChangeIp = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnChangeIp == null) {
        break missingId;
      }

      id = R.id.btnInfoPage;
      MaterialButton btnInfoPage = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnInfoPage == null) {
        break missingId;
      }

      id = R.id.btnModeNote;
      MaterialButton btnModeNote = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnModeNote == null) {
        break missingId;
      }

      id = R.id.btnSelectApps;
      MaterialButton btnSelectApps = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnSelectApps == null) {
        break missingId;
      }

      id = R.id.btnVpnPage;
      MaterialButton btnVpnPage = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnVpnPage == null) {
        break missingId;
      }

      id = R.id.countryText;
      TextView countryText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (countryText == null) {
        break missingId;
      }

      id = R.id.egressDisclaimerHint;
      TextView egressDisclaimerHint = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (egressDisclaimerHint == null) {
        break missingId;
      }

      id = R.id.internetCheckText;
      TextView internetCheckText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (internetCheckText == null) {
        break missingId;
      }

      id = R.id.logoContainer;
      LinearLayout logoContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (logoContainer == null) {
        break missingId;
      }

      id = R.id.mainContentColumn;
      LinearLayout mainContentColumn = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mainContentColumn == null) {
        break missingId;
      }

      id = R.id.mainScroll;
      AdaptiveScrollView mainScroll = (AdaptiveScrollView) ViewBindings.findChildViewById(rootView, id);
      if (mainScroll == null) {
        break missingId;
      }

      id = R.id.mainSpacer;
      Space mainSpacer = (Space) ViewBindings.findChildViewById(rootView, id);
      if (mainSpacer == null) {
        break missingId;
      }

      id = R.id.mapRussia;
      ImageView mapRussia = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mapRussia == null) {
        break missingId;
      }

      id = R.id.modeLabel;
      TextView modeLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (modeLabel == null) {
        break missingId;
      }

      id = R.id.modeRow;
      LinearLayout modeRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (modeRow == null) {
        break missingId;
      }

      id = R.id.modeSection;
      FrameLayout modeSection = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (modeSection == null) {
        break missingId;
      }

      id = R.id.modeToggle;
      SwitchMaterial modeToggle = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
      if (modeToggle == null) {
        break missingId;
      }

      id = R.id.modeValue;
      TextView modeValue = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (modeValue == null) {
        break missingId;
      }

      id = R.id.serverIpRow;
      LinearLayout serverIpRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (serverIpRow == null) {
        break missingId;
      }

      id = R.id.serverIpText;
      TextView serverIpText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (serverIpText == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.subscriptionCard;
      // Not cast: any View with this id is accepted and passed on.
      View subscriptionCard = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionCard == null) {
        break missingId;
      }
      // The nested bind runs before the remaining lookups, and CardSubscriptionBinding.bind checks
      // its own views; the field receives the resulting binding, not the view.
      CardSubscriptionBinding binding_subscriptionCard = CardSubscriptionBinding.bind(subscriptionCard);

      id = R.id.transportIndicator;
      TextView transportIndicator = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (transportIndicator == null) {
        break missingId;
      }

      id = R.id.vpnButton;
      CardView vpnButton = (CardView) ViewBindings.findChildViewById(rootView, id);
      if (vpnButton == null) {
        break missingId;
      }

      id = R.id.vpnIcon;
      ImageView vpnIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (vpnIcon == null) {
        break missingId;
      }

      // Reached only after all lookups succeed. The cast of rootView comes last, so a wrong root
      // type shows up only after every child was found. Argument order must match the
      // constructor's parameter order, because many share the type TextView and a swap would still
      // compile.
      return new ActivityMainBinding((ConstraintLayout) rootView, announcementCard,
          announcementDismiss, announcementOverlay, announcementText, appTitle, appTitleAccent,
          bottomNavRow, btnChangeIp, btnInfoPage, btnModeNote, btnSelectApps, btnVpnPage,
          countryText, egressDisclaimerHint, internetCheckText, logoContainer, mainContentColumn,
          mainScroll, mainSpacer, mapRussia, modeLabel, modeRow, modeSection, modeToggle, modeValue,
          serverIpRow, serverIpText, statusText, binding_subscriptionCard, transportIndicator,
          vpnButton, vpnIcon);
    }
    // Turns the numeric id into a name such as com.mivano:id/modeToggle, so the message names
    // the view.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure type is NullPointerException even though nothing null is dereferenced, so code
    // that wants to catch a missing view must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
