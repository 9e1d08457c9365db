/*
 * Gives typed access to the views of the dialog_share_key layout, a copy button and an image view.
 * Inflation goes through bind, which looks both views up by ID and returns a binding only if both
 * exist; otherwise it throws with the name of the first missing ID.
 */
package com.mivano.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.mivano.R;

import androidx.viewbinding.ViewBindings;

public final class DialogShareKeyBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final MaterialButton btnCopyKey;

  public final ImageView ivShareKeyQr;

  private DialogShareKeyBinding(LinearLayout rootView, MaterialButton btnCopyKey,
      ImageView ivShareKeyQr) {
    this.rootView = rootView;
    this.btnCopyKey = btnCopyKey;
    this.ivShareKeyQr = ivShareKeyQr;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static DialogShareKeyBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DialogShareKeyBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The root is attached separately below, so inflation uses the parent only for layout params.
    View root = inflater.inflate(R.layout.dialog_share_key, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DialogShareKeyBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.btnCopyKey;
      MaterialButton btnCopyKey = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnCopyKey == null) {
        break missingId;
      }

      id = R.id.ivShareKeyQr;
      // Reached only after the copy button was found, so a failure here reports ivShareKeyQr.
      ImageView ivShareKeyQr = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivShareKeyQr == null) {
        break missingId;
      }

      return new DialogShareKeyBinding((LinearLayout) rootView, btnCopyKey, ivShareKeyQr);
    }
    // getResourceName turns the numeric ID into its package:type/entry form for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
