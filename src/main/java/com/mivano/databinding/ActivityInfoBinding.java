/*
 * Gives the info screen typed access to its seventeen views under a ConstraintLayout root.
 * Instances are built only through bind, called directly or after inflate. bind checks the ids one
 * by one, casting each result to its field type. It either builds the binding with all of them or
 * throws with the first id it could not find. Apart from inflating and, if asked, attaching the
 * root, no view is created or changed here.
 */
package com.mivano.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mivano.R;

/**
 * Binding for the info screen: version and title, the support and account buttons, the node and
 * transport radio groups, the profile switch section and the bottom navigation row. Instances come
 * only from bind, so no field is null.
 */
public final class ActivityInfoBinding implements ViewBinding {
  /**
   * Returned by getRoot as a ConstraintLayout. bind casts the given view to that type only after
   * all children are found.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared as LinearLayout, so the view under this id must be a LinearLayout or a subclass for
   * bind's cast to pass.
   */
  @NonNull
  public final LinearLayout bottomNavRowInfo;

  @NonNull
  public final MaterialButton btnBackVpn;

  @NonNull
  public final MaterialButton btnCheckUpdates;

  @NonNull
  public final MaterialButton btnEmail;

  @NonNull
  public final MaterialButton btnExtendSubscription;

  @NonNull
  public final MaterialButton btnInfoCurrent;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialButton btnPrivacy;

  @NonNull
  public final MaterialButton btnTelegram;

  /**
   * Which radio button is checked is neither read nor set by the binding.
   */
  @NonNull
  public final RadioGroup rgTransport;

  @NonNull
  public final RadioGroup rgVpnNode;

  @NonNull
  public final LinearLayout sectionXhttpRealityRollout;

  /**
   * Typed SwitchMaterial, so the layout must declare that class or a subclass under this id;
   * another switch type fails the cast in bind.
   */
  @NonNull
  public final SwitchMaterial switchXhttpRealityProfile;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvEgressPoolLabel;

  @NonNull
  public final TextView tvInfoTitleAccent;

  @NonNull
  public final TextView tvTransportLabel;

  /**
   * Eight MaterialButtons, two RadioGroups, two LinearLayouts and four TextViews share types. A
   * swap among same-typed arguments compiles and silently binds the wrong views, so the argument
   * order must follow bind's call.
   */
  private ActivityInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomNavRowInfo, @NonNull MaterialButton btnBackVpn,
      @NonNull MaterialButton btnCheckUpdates, @NonNull MaterialButton btnEmail,
      @NonNull MaterialButton btnExtendSubscription, @NonNull MaterialButton btnInfoCurrent,
      @NonNull MaterialButton btnLogout, @NonNull MaterialButton btnPrivacy,
      @NonNull MaterialButton btnTelegram, @NonNull RadioGroup rgTransport,
      @NonNull RadioGroup rgVpnNode, @NonNull LinearLayout sectionXhttpRealityRollout,
      @NonNull SwitchMaterial switchXhttpRealityProfile, @NonNull TextView tvAppVersion,
      @NonNull TextView tvEgressPoolLabel, @NonNull TextView tvInfoTitleAccent,
      @NonNull TextView tvTransportLabel) {
    this.rootView = rootView;
    // The fields are final and set once, so a binding keeps pointing at the views found at bind
    // time even if they later leave the hierarchy.
    this.bottomNavRowInfo = bottomNavRowInfo;
    this.btnBackVpn = btnBackVpn;
    this.btnCheckUpdates = btnCheckUpdates;
    this.btnEmail = btnEmail;
    this.btnExtendSubscription = btnExtendSubscription;
    this.btnInfoCurrent = btnInfoCurrent;
    this.btnLogout = btnLogout;
    this.btnPrivacy = btnPrivacy;
    this.btnTelegram = btnTelegram;
    this.rgTransport = rgTransport;
    this.rgVpnNode = rgVpnNode;
    this.sectionXhttpRealityRollout = sectionXhttpRealityRollout;
    this.switchXhttpRealityProfile = switchXhttpRealityProfile;
    this.tvAppVersion = tvAppVersion;
    this.tvEgressPoolLabel = tvEgressPoolLabel;
    this.tvInfoTitleAccent = tvInfoTitleAccent;
    this.tvTransportLabel = tvTransportLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without layout params from any container.
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it without
   * a check.
   */
  @NonNull
  public static ActivityInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When given, the parent only supplies layout params. Attaching happens below, so the returned
    // view is the layout root that bind expects.
    View root = inflater.inflate(R.layout.activity_info, parent, false);
    if (attachToParent) {
      // Runs before bind, so a failing bind leaves the root already inside parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the views in field order. A missing view throws NullPointerException naming the
   * first absent id. A view whose type differs from its field, or a root that is not a
   * ConstraintLayout, throws ClassCastException instead.
   */
  @NonNull
  public static ActivityInfoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups follow the field order, which is alphabetical by id. id is overwritten before each
      // lookup, so after a break it holds the absent one. If tvAppVersion and tvTransportLabel are
      // both missing, the error names only tvAppVersion.
      id = R.id.bottomNavRowInfo;
      LinearLayout bottomNavRowInfo = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (bottomNavRowInfo == null) {
        break missingId;
      }

      id = R.id.btnBackVpn;
      MaterialButton btnBackVpn = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnBackVpn == null) {
        break missingId;
      }

      id = R.id.btnCheckUpdates;
      MaterialButton btnCheckUpdates = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdates == null) {
        break missingId;
      }

      id = R.id.btnEmail;
      MaterialButton btnEmail = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnEmail == null) {
        break missingId;
      }

      id = R.id.btnExtendSubscription;
      MaterialButton btnExtendSubscription = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnExtendSubscription == null) {
        break missingId;
      }

      id = R.id.btnInfoCurrent;
      MaterialButton btnInfoCurrent = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnInfoCurrent == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      MaterialButton btnLogout = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnPrivacy;
      MaterialButton btnPrivacy = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacy == null) {
        break missingId;
      }

      id = R.id.btnTelegram;
      MaterialButton btnTelegram = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnTelegram == null) {
        break missingId;
      }

      id = R.id.rgTransport;
      RadioGroup rgTransport = (RadioGroup) ViewBindings.findChildViewById(rootView, id);
      if (rgTransport == null) {
        break missingId;
      }

      id = R.id.rgVpnNode;
      RadioGroup rgVpnNode = (RadioGroup) ViewBindings.findChildViewById(rootView, id);
      if (rgVpnNode == null) {
        break missingId;
      }

      // Required like every other view: this binding has no optional fields, so removing this
      // section from the layout breaks bind.
      id = R.id.sectionXhttpRealityRollout;
      LinearLayout sectionXhttpRealityRollout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (sectionXhttpRealityRollout == null) {
        break missingId;
      }

      id = R.id.switchXhttpRealityProfile;
      SwitchMaterial switchXhttpRealityProfile = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
      if (switchXhttpRealityProfile == null) {
        break missingId;
      }

      id = R.id.tvAppVersion;
      TextView tvAppVersion = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tvEgressPoolLabel;
      TextView tvEgressPoolLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvEgressPoolLabel == null) {
        break missingId;
      }

      id = R.id.tvInfoTitleAccent;
      TextView tvInfoTitleAccent = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvInfoTitleAccent == null) {
        break missingId;
      }

      id = R.id.tvTransportLabel;
      TextView tvTransportLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvTransportLabel == null) {
        break missingId;
      }

      // Reached only when no lookup broke out. The arguments follow the constructor's order
      // exactly.
      return new ActivityInfoBinding((ConstraintLayout) rootView, bottomNavRowInfo, btnBackVpn,
          btnCheckUpdates, btnEmail, btnExtendSubscription, btnInfoCurrent, btnLogout, btnPrivacy,
          btnTelegram, rgTransport, rgVpnNode, sectionXhttpRealityRollout,
          switchXhttpRealityProfile, tvAppVersion, tvEgressPoolLabel, tvInfoTitleAccent,
          tvTransportLabel);
    }
    // The full name, for instance package:id/btnLogout, shows which id to restore in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
