/*
 * Binds the activity_privacy_policy layout. It looks up a back button, a progress bar, a title
 * text and a web view under a ConstraintLayout root, in that order, and exposes them as final,
 * non-null fields. inflate only builds the tree first and then follows the same path through bind.
 */
package com.mivano.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.mivano.R;

import androidx.viewbinding.ViewBindings;

public final class ActivityPrivacyPolicyBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final WebView webPrivacy;

  /**
   * Reached only from bind after all four views were found, so every stored reference is non-null.
   */
  private ActivityPrivacyPolicyBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnBack, @NonNull ProgressBar progressBar, @NonNull TextView tvTitle,
      @NonNull WebView webPrivacy) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.progressBar = progressBar;
    this.tvTitle = tvTitle;
    this.webPrivacy = webPrivacy;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used for layout parameters only; when attachToParent is true the root is added
    // below, and parent must then be non-null.
    View root = inflater.inflate(R.layout.activity_privacy_policy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrivacyPolicyBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Views are checked in the order written, and the first miss breaks out with its id. For
    // example, if tvTitle and webPrivacy are both absent, the exception names tvTitle and
    // webPrivacy is never searched for.
    missingId: {
      id = R.id.btnBack;
      MaterialButton btnBack = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.webPrivacy;
      WebView webPrivacy = (WebView) ViewBindings.findChildViewById(rootView, id);
      if (webPrivacy == null) {
        break missingId;
      }

      // The cast to ConstraintLayout runs only after every child was found; a root of another type
      // throws ClassCastException at this point.
      return new ActivityPrivacyPolicyBinding((ConstraintLayout) rootView, btnBack, progressBar,
          tvTitle, webPrivacy);
    }
    // Resolves the id to its package:type/name form, so the message identifies the missing view by
    // name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
