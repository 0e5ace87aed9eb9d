/*
 * Holds the six text views of the item_tarea layout, whose root is a MaterialCardView. The inflate
 * overloads create the card from the layout and call bind. bind finds each text view below the
 * card by id and returns a binding, or throws naming the first id it could not find. Because bind
 * accepts any already-inflated view, an existing card can be wrapped again without inflating a new
 * one.
 */
package com.tallavio.chofer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.tallavio.chofer.R;

public final class ItemTareaBinding implements ViewBinding {
  /**
   * The card itself; bind casts the passed view to MaterialCardView, so the layout's top view must
   * be that class.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView atrasada;

  @NonNull
  public final TextView cliente;

  @NonNull
  public final TextView documento;

  @NonNull
  public final TextView hora;

  @NonNull
  public final TextView lugar;

  @NonNull
  public final TextView tipo;

  /**
   * Only bind builds a binding, and only with six non-null views.
   */
  private ItemTareaBinding(@NonNull MaterialCardView rootView, @NonNull TextView atrasada,
      @NonNull TextView cliente, @NonNull TextView documento, @NonNull TextView hora,
      @NonNull TextView lugar, @NonNull TextView tipo) {
    this.rootView = rootView;
    this.atrasada = atrasada;
    this.cliente = cliente;
    this.documento = documento;
    this.hora = hora;
    this.lugar = lugar;
    this.tipo = tipo;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTareaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTareaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching even when asked to, so parent only supplies layout parameters.
    // The root is added afterwards only if attachToParent is true, which then needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.item_tarea, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTareaBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // With two views missing, say cliente and hora, the block exits at cliente, so only
      // cliente's name reaches the message.
      id = R.id.atrasada;
      TextView atrasada = ViewBindings.findChildViewById(rootView, id);
      if (atrasada == null) {
        break missingId;
      }

      id = R.id.cliente;
      TextView cliente = ViewBindings.findChildViewById(rootView, id);
      if (cliente == null) {
        break missingId;
      }

      id = R.id.documento;
      TextView documento = ViewBindings.findChildViewById(rootView, id);
      if (documento == null) {
        break missingId;
      }

      id = R.id.hora;
      TextView hora = ViewBindings.findChildViewById(rootView, id);
      if (hora == null) {
        break missingId;
      }

      id = R.id.lugar;
      TextView lugar = ViewBindings.findChildViewById(rootView, id);
      if (lugar == null) {
        break missingId;
      }

      id = R.id.tipo;
      TextView tipo = ViewBindings.findChildViewById(rootView, id);
      if (tipo == null) {
        break missingId;
      }

      return new ItemTareaBinding((MaterialCardView) rootView, atrasada, cliente, documento, hora,
          lugar, tipo);
    }
    // Produces a message such as "Missing required view with ID: com.tallavio.chofer:id/hora".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
