/*
 * Binds the activity_payment_webview layout. inflate builds the view tree, and bind finds the
 * progress bar, toolbar and web view by id in that order, then wraps them together with the root
 * LinearLayout. The first id not found ends in a NullPointerException that names it.
 */
package com.mivano.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.appbar.MaterialToolbar;
import com.mivano.R;

import androidx.viewbinding.ViewBindings;

public final class ActivityPaymentWebviewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final WebView webView;

  /**
   * Private, so bind is the only way in, and bind calls it only after all three lookups succeed,
   * so no field is null.
   */
  private ActivityPaymentWebviewBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar progress, @NonNull MaterialToolbar toolbar, @NonNull WebView webView) {
    this.rootView = rootView;
    this.progress = progress;
    this.toolbar = toolbar;
    this.webView = webView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPaymentWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPaymentWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters here; attaching is done by the addView below, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_payment_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPaymentWebviewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.progress;
      ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = (WebView) ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The root must be a LinearLayout; this cast is the last step, so a wrong root type surfaces
      // as ClassCastException only after all three children were found.
      return new ActivityPaymentWebviewBinding((LinearLayout) rootView, progress, toolbar, webView);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message names
    // the view that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
