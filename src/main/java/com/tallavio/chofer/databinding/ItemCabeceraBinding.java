/*
 * Wraps the item_cabecera layout, whose top view is a single TextView with no child views to look
 * up, so the binding holds only that root.
 */
package com.tallavio.chofer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.tallavio.chofer.R;

public final class ItemCabeceraBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemCabeceraBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCabeceraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCabeceraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_cabecera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCabeceraBinding bind(@NonNull View rootView) {
    // Explicit check so a null argument fails here with the message rootView rather than yielding
    // a binding whose root is null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the view is not a TextView, so the layout's root must stay a
    // TextView for bind to work.
    return new ItemCabeceraBinding((TextView) rootView);
  }
}
