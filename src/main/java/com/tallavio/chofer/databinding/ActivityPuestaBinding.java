/*
 * Holds typed references to the views of the activity_puesta layout, so callers need no repeated
 * id lookups. Either inflate overload builds the view tree from that layout and hands its root to
 * bind. bind finds seven required descendants by id in a fixed order. It either returns a binding
 * holding all of them or throws, naming the first id that was absent. Once built, the fields never
 * change, and getRoot returns the LinearLayout that must be the layout's top view.
 */
package com.tallavio.chofer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.tallavio.chofer.R;

public final class ActivityPuestaBinding implements ViewBinding {
  /**
   * Top view of the layout; bind casts the passed view to LinearLayout, so any other root type
   * fails there with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton arreglar;

  @NonNull
  public final MaterialToolbar barra;

  @NonNull
  public final TextView mensaje;

  @NonNull
  public final TextView pAvisos;

  @NonNull
  public final TextView pBateria;

  @NonNull
  public final TextView pSiempre;

  @NonNull
  public final TextView pUbicacion;

  /**
   * Only bind calls this, after every lookup has succeeded, so no argument here is null.
   */
  private ActivityPuestaBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton arreglar,
      @NonNull MaterialToolbar barra, @NonNull TextView mensaje, @NonNull TextView pAvisos,
      @NonNull TextView pBateria, @NonNull TextView pSiempre, @NonNull TextView pUbicacion) {
    this.rootView = rootView;
    this.arreglar = arreglar;
    this.barra = barra;
    this.mensaje = mensaje;
    this.pAvisos = pAvisos;
    this.pBateria = pBateria;
    this.pSiempre = pSiempre;
    this.pUbicacion = pUbicacion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPuestaBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and stays detached until
    // the caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPuestaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching is wanted, so the parent only lends its
    // layout parameters and the add happens explicitly below; parent must not be null when
    // attachToParent is true, or addView fails.
    View root = inflater.inflate(R.layout.activity_puesta, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPuestaBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.arreglar;
      MaterialButton arreglar = ViewBindings.findChildViewById(rootView, id);
      if (arreglar == null) {
        break missingId;
      }

      id = R.id.barra;
      MaterialToolbar barra = ViewBindings.findChildViewById(rootView, id);
      if (barra == null) {
        break missingId;
      }

      id = R.id.mensaje;
      TextView mensaje = ViewBindings.findChildViewById(rootView, id);
      if (mensaje == null) {
        break missingId;
      }

      id = R.id.pAvisos;
      TextView pAvisos = ViewBindings.findChildViewById(rootView, id);
      if (pAvisos == null) {
        break missingId;
      }

      id = R.id.pBateria;
      TextView pBateria = ViewBindings.findChildViewById(rootView, id);
      if (pBateria == null) {
        break missingId;
      }

      id = R.id.pSiempre;
      TextView pSiempre = ViewBindings.findChildViewById(rootView, id);
      if (pSiempre == null) {
        break missingId;
      }

      id = R.id.pUbicacion;
      TextView pUbicacion = ViewBindings.findChildViewById(rootView, id);
      if (pUbicacion == null) {
        break missingId;
      }

      // Reached only if all seven lookups found a view.
      return new ActivityPuestaBinding((LinearLayout) rootView, arreglar, barra, mensaje, pAvisos,
          pBateria, pSiempre, pUbicacion);
    }
    // Gives a readable name such as "com.tallavio.chofer:id/barra".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
