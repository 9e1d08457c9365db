/*
 * Binds the three text views of the item_payment layout (amount, date and status) to a typed
 * holder rooted at a LinearLayout. Both inflate overloads end in bind, which finds each view by ID
 * and throws if any is absent, so a returned binding has no null fields.
 */
package com.mivano.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.mivano.R;

import androidx.viewbinding.ViewBindings;

public final class ItemPaymentBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextView tvPaymentAmount;

  public final TextView tvPaymentDate;

  public final TextView tvPaymentStatus;

  private ItemPaymentBinding(LinearLayout rootView, TextView tvPaymentAmount,
      TextView tvPaymentDate, TextView tvPaymentStatus) {
    this.rootView = rootView;
    this.tvPaymentAmount = tvPaymentAmount;
    this.tvPaymentDate = tvPaymentDate;
    this.tvPaymentStatus = tvPaymentStatus;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemPaymentBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemPaymentBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached; with attachToParent true it is added to parent afterwards, so
    // parent must then be non-null.
    View root = inflater.inflate(R.layout.item_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemPaymentBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.tvPaymentAmount;
      // findChildViewById searches below rootView; a null result at any step jumps to the error
      // path with id naming that view.
      TextView tvPaymentAmount = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvPaymentAmount == null) {
        break missingId;
      }

      id = R.id.tvPaymentDate;
      TextView tvPaymentDate = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvPaymentDate == null) {
        break missingId;
      }

      id = R.id.tvPaymentStatus;
      TextView tvPaymentStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvPaymentStatus == null) {
        break missingId;
      }

      return new ItemPaymentBinding((LinearLayout) rootView, tvPaymentAmount, tvPaymentDate,
          tvPaymentStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reports the missing view as a NullPointerException whose message carries the resource name
    // of id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
