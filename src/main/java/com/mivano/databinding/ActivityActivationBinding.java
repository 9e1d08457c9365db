/*
 * Ties the activation layout's views to typed fields, so callers need no lookups or casts. Both
 * inflate overloads end in bind. bind finds each view under the root, casts it, and either builds
 * the binding or throws.
 */
package com.mivano.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mivano.R;

/**
 * Binding for the activation screen: the master key field in its input layout, the activate, scan
 * and extend buttons and the progress bar. Instances come only from bind, so no field is null.
 */
public final class ActivityActivationBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which narrows ViewBinding's View return type to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton activateButton;

  @NonNull
  public final MaterialButton btnExtendSubscription;

  @NonNull
  public final MaterialButton btnScanQr;

  @NonNull
  public final TextInputEditText masterKeyInput;

  @NonNull
  public final TextInputLayout masterKeyLayout;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Three parameters are MaterialButtons, so swapping two of them still compiles but binds the
   * wrong views. Keep the order bind passes.
   */
  private ActivityActivationBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton activateButton, @NonNull MaterialButton btnExtendSubscription,
      @NonNull MaterialButton btnScanQr, @NonNull TextInputEditText masterKeyInput,
      @NonNull TextInputLayout masterKeyLayout, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.activateButton = activateButton;
    this.btnExtendSubscription = btnExtendSubscription;
    this.btnScanQr = btnScanQr;
    this.masterKeyInput = masterKeyInput;
    this.masterKeyLayout = masterKeyLayout;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityActivationBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not turned into layout params, so whoever
    // adds the view must supply them.
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it without
   * a check.
   */
  @NonNull
  public static ActivityActivationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the real parent with attach false gives the root layout params from that parent. It
    // also returns the layout root itself, which bind needs, rather than the parent.
    View root = inflater.inflate(R.layout.activity_activation, parent, false);
    if (attachToParent) {
      // The view is added before bind runs, so if bind throws, the root stays attached to parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the views in field order. A missing view throws NullPointerException naming the
   * first absent id. A view whose type differs from its field, or a root that is not a
   * ScrollView, throws ClassCastException instead.
   */
  @NonNull
  public static ActivityActivationBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // id is set before each lookup, so at a break it names the view not found. When several are
      // absent, the first in this order is reported.
      id = R.id.activateButton;
      MaterialButton activateButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (activateButton == null) {
        break missingId;
      }

      id = R.id.btnExtendSubscription;
      MaterialButton btnExtendSubscription = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnExtendSubscription == null) {
        break missingId;
      }

      id = R.id.btnScanQr;
      MaterialButton btnScanQr = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnScanQr == null) {
        break missingId;
      }

      id = R.id.masterKeyInput;
      TextInputEditText masterKeyInput = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (masterKeyInput == null) {
        break missingId;
      }

      id = R.id.masterKeyLayout;
      TextInputLayout masterKeyLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (masterKeyLayout == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Reached only when all six views were found. The root is cast last, so a missing child is
      // reported before a wrong root type.
      return new ActivityActivationBinding((ScrollView) rootView, activateButton,
          btnExtendSubscription, btnScanQr, masterKeyInput, masterKeyLayout, progressBar);
    }
    // getResourceName gives the package-qualified name, in the form package:id/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
