/*
 * Holds typed references to the views of the item_app layout: an icon, a SwitchMaterial and two
 * text views. The inflate overloads build the tree and pass it to bind. bind looks each view up by
 * ID in a fixed order and constructs the binding only when all four are present; the first absent
 * ID ends the lookup and is reported in a NullPointerException.
 */
package com.mivano.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mivano.R;

import androidx.viewbinding.ViewBindings;

public final class ItemAppBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final ImageView ivAppIcon;

  public final SwitchMaterial switchSelected;

  public final TextView tvAppName;

  public final TextView tvPackageName;

  private ItemAppBinding(LinearLayout rootView, ImageView ivAppIcon,
      SwitchMaterial switchSelected, TextView tvAppName,
      TextView tvPackageName) {
    this.rootView = rootView;
    this.ivAppIcon = ivAppIcon;
    this.switchSelected = switchSelected;
    this.tvAppName = tvAppName;
    this.tvPackageName = tvPackageName;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemAppBinding inflate(LayoutInflater inflater) {
    // The parent is null and attachToParent is false, so the root has no container layout params.
    return inflate(inflater, null, false);
  }

  public static ItemAppBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_app, parent, false);
    // attachToParent true needs a non-null parent, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemAppBinding bind(View rootView) {
    int id;
    // Breaking out of this labelled block skips the return and falls through to the error path,
    // with id left at the view that failed.
    missingId: {
      id = R.id.ivAppIcon;
      ImageView ivAppIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivAppIcon == null) {
        break missingId;
      }

      id = R.id.switchSelected;
      SwitchMaterial switchSelected = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
      if (switchSelected == null) {
        break missingId;
      }

      id = R.id.tvAppName;
      TextView tvAppName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvAppName == null) {
        break missingId;
      }

      id = R.id.tvPackageName;
      TextView tvPackageName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvPackageName == null) {
        break missingId;
      }

      // Casts the root to LinearLayout unchecked; a different root type throws ClassCastException.
      return new ItemAppBinding((LinearLayout) rootView, ivAppIcon, switchSelected, tvAppName,
          tvPackageName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
