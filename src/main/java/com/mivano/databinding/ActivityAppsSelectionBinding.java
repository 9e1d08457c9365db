/*
 * Maps the app selection layout's views onto typed public fields. Both inflate overloads funnel
 * into bind, which looks up eight ids below the root in a fixed order and casts each. bind returns
 * a binding only when every lookup succeeded; otherwise it throws with the first missing id. The
 * binding keeps no state beyond these view references.
 */
package com.mivano.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mivano.R;

/**
 * Binding for the app selection screen: toolbar, search field in its input layout, the app list and
 * the save, select all, clear all and system apps buttons. Instances come only from bind, so no
 * field is null.
 */
public final class ActivityAppsSelectionBinding implements ViewBinding {
  /**
   * Exposed through getRoot as a LinearLayout, a narrower type than ViewBinding promises.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnClearAll;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnSelectAll;

  @NonNull
  public final MaterialButton btnToggleSystemApps;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextInputEditText searchInput;

  @NonNull
  public final TextInputLayout searchLayout;

  /**
   * Typed MaterialToolbar, so a plain Toolbar under this id fails the cast in bind.
   */
  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Four parameters are MaterialButtons, so the compiler cannot catch two of them passed in
   * swapped order. The order must match the one bind uses.
   */
  private ActivityAppsSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnClearAll, @NonNull MaterialButton btnSave,
      @NonNull MaterialButton btnSelectAll, @NonNull MaterialButton btnToggleSystemApps,
      @NonNull RecyclerView recyclerView, @NonNull TextInputEditText searchInput,
      @NonNull TextInputLayout searchLayout, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnClearAll = btnClearAll;
    this.btnSave = btnSave;
    this.btnSelectAll = btnSelectAll;
    this.btnToggleSystemApps = btnToggleSystemApps;
    this.recyclerView = recyclerView;
    this.searchInput = searchInput;
    this.searchLayout = searchLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAppsSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and no attaching, so the root gets no layout params from
    // any container.
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it without
   * a check.
   */
  @NonNull
  public static ActivityAppsSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for its layout params. Attaching is done by hand below, so inflate
    // hands bind the layout root rather than parent.
    View root = inflater.inflate(R.layout.activity_apps_selection, parent, false);
    if (attachToParent) {
      // Attached before binding, so when bind then throws, parent still holds the view.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the views in field order. A missing view throws NullPointerException naming the
   * first absent id. A view whose type differs from its field, or a root that is not a
   * LinearLayout, throws ClassCastException instead.
   */
  @NonNull
  public static ActivityAppsSelectionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Each id is stored before its lookup, so after a break it is exactly the one not found. If
      // btnSave and toolbar are both missing, only btnSave is reported.
      id = R.id.btnClearAll;
      MaterialButton btnClearAll = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnClearAll == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnSelectAll;
      MaterialButton btnSelectAll = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAll == null) {
        break missingId;
      }

      id = R.id.btnToggleSystemApps;
      MaterialButton btnToggleSystemApps = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnToggleSystemApps == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.searchInput;
      TextInputEditText searchInput = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.searchLayout;
      TextInputLayout searchLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (searchLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // All eight lookups passed. Only now is the root cast, so a missing child wins over a wrong
      // root type.
      return new ActivityAppsSelectionBinding((LinearLayout) rootView, btnClearAll, btnSave,
          btnSelectAll, btnToggleSystemApps, recyclerView, searchInput, searchLayout, toolbar);
    }
    // Turns the int id into a readable name such as package:id/searchInput for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
