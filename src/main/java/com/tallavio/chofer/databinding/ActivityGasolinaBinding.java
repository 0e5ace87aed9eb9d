/*
 * Gives typed access to the eleven named views of the activity_gasolina layout and to its
 * LinearLayout root, so callers use fields instead of repeated findViewById calls. Both inflate
 * overloads build the tree from R.layout.activity_gasolina and pass it to bind. bind looks up each
 * ID in turn and calls the private constructor only when all eleven were found. Since bind is the
 * only caller of that constructor, every field of any instance is non-null. A tree missing any of
 * the views makes bind throw rather than return a partial binding.
 */
package com.tallavio.chofer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * The references are taken once, in bind, and never refreshed, so a view removed or replaced in
 * the tree afterwards is still the one its field points to.
 */
public final class ActivityGasolinaBinding implements ViewBinding {
    /**
     * Kept private and reached only through getRoot; bind fills it by casting the View it was
     * given, so that View must be a LinearLayout.
     */
    @NonNull private final android.widget.LinearLayout rootView;

    /**
     * Looked up first, so when barra is absent the exception names barra, whatever else is missing
     * too.
     */
    @NonNull public final com.google.android.material.appbar.MaterialToolbar barra;

    @NonNull public final com.google.android.material.textfield.TextInputLayout cajaKm;

    @NonNull public final com.google.android.material.textfield.TextInputLayout cajaLitros;

    @NonNull public final android.widget.TextView error;

    @NonNull public final android.widget.LinearLayout ficha;

    @NonNull public final com.google.android.material.button.MaterialButton guardar;

    /**
     * The TextInputEditText fields and the TextInputLayout fields are each found by their own ID,
     * so the binding itself ties no edit text to any particular layout.
     */
    @NonNull public final com.google.android.material.textfield.TextInputEditText km;

    @NonNull public final com.google.android.material.textfield.TextInputEditText litros;

    /**
     * findChildViewById is generic, so a view with this ID but of another class is not treated as
     * missing: the assignment in bind fails with a ClassCastException instead.
     */
    @NonNull public final com.google.android.material.materialswitch.MaterialSwitch lleno;

    @NonNull public final com.google.android.material.card.MaterialCardView resultado;

    @NonNull public final android.widget.TextView resultadoTexto;

    /**
     * Private, with bind as its only caller. Arguments are positional, so the order in bind's new
     * expression must match this list; swapping two same-typed views, such as km and litros, would
     * still compile but bind the wrong views.
     */
    private ActivityGasolinaBinding(
            @NonNull android.widget.LinearLayout rootView,
            @NonNull com.google.android.material.appbar.MaterialToolbar barra,
            @NonNull com.google.android.material.textfield.TextInputLayout cajaKm,
            @NonNull com.google.android.material.textfield.TextInputLayout cajaLitros,
            @NonNull android.widget.TextView error,
            @NonNull android.widget.LinearLayout ficha,
            @NonNull com.google.android.material.button.MaterialButton guardar,
            @NonNull com.google.android.material.textfield.TextInputEditText km,
            @NonNull com.google.android.material.textfield.TextInputEditText litros,
            @NonNull com.google.android.material.materialswitch.MaterialSwitch lleno,
            @NonNull com.google.android.material.card.MaterialCardView resultado,
            @NonNull android.widget.TextView resultadoTexto) {
        this.rootView = rootView;
        this.barra = barra;
        this.cajaKm = cajaKm;
        this.cajaLitros = cajaLitros;
        this.error = error;
        this.ficha = ficha;
        this.guardar = guardar;
        this.km = km;
        this.litros = litros;
        this.lleno = lleno;
        this.resultado = resultado;
        this.resultadoTexto = resultadoTexto;
    }

    @Override
    @NonNull
    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityGasolinaBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and false, so the new root is left detached from any parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityGasolinaBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing the parent with attachToRoot false lets the inflater use the parent for the
        // root's layout params without adding it; adding is done by the next step only when asked.
        View root = inflater.inflate(com.tallavio.chofer.R.layout.activity_gasolina, parent,
                false);
        // When attachToParent is true the parent must be non-null, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityGasolinaBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup, so when the chain stops it holds the ID that failed
        // and the code after the nested ifs can name it.
        int id = com.tallavio.chofer.R.id.barra;
        com.google.android.material.appbar.MaterialToolbar barra =
                ViewBindings.findChildViewById(rootView, id);
        // Each check runs only if the one before found its view, and the IDs are tried in
        // alphabetical order. If cajaKm and litros are both absent, the chain stops at cajaKm, and
        // cajaKm is the only one reported.
        if (barra != null) {
            id = com.tallavio.chofer.R.id.cajaKm;
            com.google.android.material.textfield.TextInputLayout cajaKm =
                    ViewBindings.findChildViewById(rootView, id);
            if (cajaKm != null) {
                id = com.tallavio.chofer.R.id.cajaLitros;
                com.google.android.material.textfield.TextInputLayout cajaLitros =
                        ViewBindings.findChildViewById(rootView, id);
                if (cajaLitros != null) {
                    id = com.tallavio.chofer.R.id.error;
                    android.widget.TextView error = ViewBindings.findChildViewById(rootView, id);
                    if (error != null) {
                        id = com.tallavio.chofer.R.id.ficha;
                        android.widget.LinearLayout ficha =
                                ViewBindings.findChildViewById(rootView, id);
                        if (ficha != null) {
                            id = com.tallavio.chofer.R.id.guardar;
                            com.google.android.material.button.MaterialButton guardar =
                                    ViewBindings.findChildViewById(rootView, id);
                            if (guardar != null) {
                                id = com.tallavio.chofer.R.id.km;
                                com.google.android.material.textfield.TextInputEditText km =
                                        ViewBindings.findChildViewById(rootView, id);
                                if (km != null) {
                                    id = com.tallavio.chofer.R.id.litros;
                                    com.google.android.material.textfield.TextInputEditText litros =
                                            ViewBindings.findChildViewById(rootView, id);
                                    if (litros != null) {
                                        id = com.tallavio.chofer.R.id.lleno;
                                        com.google.android.material.materialswitch.MaterialSwitch
                                                lleno = ViewBindings.findChildViewById(rootView, id);
                                        if (lleno != null) {
                                            id = com.tallavio.chofer.R.id.resultado;
                                            com.google.android.material.card.MaterialCardView
                                                    resultado = ViewBindings.findChildViewById(
                                                            rootView, id);
                                            if (resultado != null) {
                                                id = com.tallavio.chofer.R.id.resultadoTexto;
                                                android.widget.TextView resultadoTexto =
                                                        ViewBindings.findChildViewById(rootView, id);
                                                if (resultadoTexto != null) {
                                                    // The cast runs only after all eleven lookups have
                                                    // passed; a root that is not a LinearLayout fails
                                                    // here with a ClassCastException, not with the
                                                    // missing-view message.
                                                    return new ActivityGasolinaBinding(
                                                            (android.widget.LinearLayout) rootView,
                                                            barra, cajaKm, cajaLitros, error, ficha,
                                                            guardar, km, litros, lleno, resultado,
                                                            resultadoTexto);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. getResourceName gives the full name, for
        // example "com.tallavio.chofer:id/litros" when that view is absent from the layout.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
