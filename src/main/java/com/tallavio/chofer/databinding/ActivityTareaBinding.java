/*
 * Gives typed access to the seventeen required views of the activity_tarea layout: ten text views,
 * five buttons, a toolbar and a nested LinearLayout. Both inflate overloads build the tree from
 * that layout and pass its root to bind. bind looks each view up by id in field order. It either
 * returns a binding holding all of them or throws a NullPointerException naming the first id not
 * found. The references are final, so a binding stays tied to the one tree it was made from;
 * inflating again yields a new, separate set of views.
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

public final class ActivityTareaBinding implements ViewBinding {
  /**
   * Outer LinearLayout of the layout; bind casts the passed view to this type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView atrasada;

  @NonNull
  public final MaterialToolbar barra;

  @NonNull
  public final TextView cliente;

  /**
   * Unlike its siblings, this field holds a container rather than a single widget, yet it is found
   * by the same id lookup below the root.
   */
  @NonNull
  public final LinearLayout contactar;

  @NonNull
  public final TextView contacto;

  @NonNull
  public final TextView cuando;

  @NonNull
  public final TextView direccion;

  @NonNull
  public final TextView documento;

  @NonNull
  public final TextView eDireccion;

  @NonNull
  public final TextView eDocumento;

  @NonNull
  public final MaterialButton hecho;

  @NonNull
  public final MaterialButton llamar;

  @NonNull
  public final MaterialButton mapa;

  @NonNull
  public final MaterialButton noSePudo;

  @NonNull
  public final TextView nota;

  @NonNull
  public final TextView telefono;

  @NonNull
  public final MaterialButton whatsapp;

  /**
   * Called only from bind once all seventeen lookups have returned a view, so each field is
   * non-null for the binding's lifetime.
   */
  private ActivityTareaBinding(@NonNull LinearLayout rootView, @NonNull TextView atrasada,
      @NonNull MaterialToolbar barra, @NonNull TextView cliente, @NonNull LinearLayout contactar,
      @NonNull TextView contacto, @NonNull TextView cuando, @NonNull TextView direccion,
      @NonNull TextView documento, @NonNull TextView eDireccion, @NonNull TextView eDocumento,
      @NonNull MaterialButton hecho, @NonNull MaterialButton llamar, @NonNull MaterialButton mapa,
      @NonNull MaterialButton noSePudo, @NonNull TextView nota, @NonNull TextView telefono,
      @NonNull MaterialButton whatsapp) {
    this.rootView = rootView;
    this.atrasada = atrasada;
    this.barra = barra;
    this.cliente = cliente;
    this.contactar = contactar;
    this.contacto = contacto;
    this.cuando = cuando;
    this.direccion = direccion;
    this.documento = documento;
    this.eDireccion = eDireccion;
    this.eDocumento = eDocumento;
    this.hecho = hecho;
    this.llamar = llamar;
    this.mapa = mapa;
    this.noSePudo = noSePudo;
    this.nota = nota;
    this.telefono = telefono;
    this.whatsapp = whatsapp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTareaBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the new root without a parent and without container layout parameters; the caller
    // decides where it goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTareaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false in every case; the parent, if any, only supplies layout parameters,
    // and the explicit addView below does the attaching. A true attachToParent with a null parent
    // fails on addView.
    View root = inflater.inflate(R.layout.activity_tarea, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTareaBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // Lookups run in field order, so when several views are absent, only the earliest one,
    // starting from atrasada, is reported.
    missingId: {
      id = R.id.atrasada;
      TextView atrasada = ViewBindings.findChildViewById(rootView, id);
      if (atrasada == null) {
        break missingId;
      }

      id = R.id.barra;
      MaterialToolbar barra = ViewBindings.findChildViewById(rootView, id);
      if (barra == null) {
        break missingId;
      }

      id = R.id.cliente;
      TextView cliente = ViewBindings.findChildViewById(rootView, id);
      if (cliente == null) {
        break missingId;
      }

      id = R.id.contactar;
      // The declared type must match the view in the layout; a view of another class under this id
      // fails with a ClassCastException at this assignment.
      LinearLayout contactar = ViewBindings.findChildViewById(rootView, id);
      if (contactar == null) {
        break missingId;
      }

      id = R.id.contacto;
      TextView contacto = ViewBindings.findChildViewById(rootView, id);
      if (contacto == null) {
        break missingId;
      }

      id = R.id.cuando;
      TextView cuando = ViewBindings.findChildViewById(rootView, id);
      if (cuando == null) {
        break missingId;
      }

      id = R.id.direccion;
      TextView direccion = ViewBindings.findChildViewById(rootView, id);
      if (direccion == null) {
        break missingId;
      }

      id = R.id.documento;
      TextView documento = ViewBindings.findChildViewById(rootView, id);
      if (documento == null) {
        break missingId;
      }

      id = R.id.eDireccion;
      TextView eDireccion = ViewBindings.findChildViewById(rootView, id);
      if (eDireccion == null) {
        break missingId;
      }

      id = R.id.eDocumento;
      TextView eDocumento = ViewBindings.findChildViewById(rootView, id);
      if (eDocumento == null) {
        break missingId;
      }

      id = R.id.hecho;
      MaterialButton hecho = ViewBindings.findChildViewById(rootView, id);
      if (hecho == null) {
        break missingId;
      }

      id = R.id.llamar;
      MaterialButton llamar = ViewBindings.findChildViewById(rootView, id);
      if (llamar == null) {
        break missingId;
      }

      id = R.id.mapa;
      MaterialButton mapa = ViewBindings.findChildViewById(rootView, id);
      if (mapa == null) {
        break missingId;
      }

      id = R.id.noSePudo;
      MaterialButton noSePudo = ViewBindings.findChildViewById(rootView, id);
      if (noSePudo == null) {
        break missingId;
      }

      id = R.id.nota;
      TextView nota = ViewBindings.findChildViewById(rootView, id);
      if (nota == null) {
        break missingId;
      }

      id = R.id.telefono;
      TextView telefono = ViewBindings.findChildViewById(rootView, id);
      if (telefono == null) {
        break missingId;
      }

      id = R.id.whatsapp;
      MaterialButton whatsapp = ViewBindings.findChildViewById(rootView, id);
      if (whatsapp == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast requires the root passed in to be a
      // LinearLayout.
      return new ActivityTareaBinding((LinearLayout) rootView, atrasada, barra, cliente, contactar,
          contacto, cuando, direccion, documento, eDireccion, eDocumento, hecho, llamar, mapa,
          noSePudo, nota, telefono, whatsapp);
    }
    // For example, an absent whatsapp button gives "com.tallavio.chofer:id/whatsapp" in the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
