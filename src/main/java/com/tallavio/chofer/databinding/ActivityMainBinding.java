/*
 * Gives typed access to the twenty-seven named views of the activity_main layout and to its
 * FrameLayout root. inflate turns R.layout.activity_main into a view tree and hands it to bind.
 * bind runs twenty-seven lookups in a fixed alphabetical order, each nested inside the success of
 * the one before. Only after all of them succeed does it call the private constructor, and since
 * that constructor has no other caller, every public field of an instance is non-null and fixed
 * for the instance's life. A root whose subtree lacks any of the IDs makes bind throw, so a caller
 * never gets a partly bound screen.
 */
package com.tallavio.chofer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tallavio.chofer.R;

/**
 * Holds no state beyond the final view references. Nothing here follows later changes to the tree,
 * so a view removed or replaced after bind is still the one its field points to.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Private and reached only through getRoot. bind fills it by casting the View it received, so
     * that View must be a FrameLayout even when every lookup succeeds.
     */
    @NonNull private final android.widget.FrameLayout rootView;

    /**
     * First lookup in bind: if accionFranja is absent, the exception names it regardless of which
     * other views are also missing.
     */
    @NonNull public final com.google.android.material.button.MaterialButton accionFranja;

    @NonNull public final android.widget.TextView actualizado;

    @NonNull public final com.google.android.material.button.MaterialButton actualizarBloqueo;

    @NonNull public final com.google.android.material.button.MaterialButton actualizarVersion;

    /**
     * Uses the same R.id.barra constant as ActivityGasolinaBinding. Each binding searches only its
     * own root, so each gets the toolbar of its own tree.
     */
    @NonNull public final com.google.android.material.appbar.MaterialToolbar barra;

    /**
     * Typed as ScrollView. A view with this ID but of another class does not count as missing; the
     * generic findChildViewById makes the assignment in bind throw a ClassCastException instead.
     */
    @NonNull public final android.widget.ScrollView bloqueoVersion;

    @NonNull public final com.google.android.material.button.MaterialButton cerrarVersion;

    /**
     * This binding holds the edit text itself and binds no TextInputLayout at all, so any wrapper
     * around clave or usuario can only be reached through the view hierarchy.
     */
    @NonNull public final com.google.android.material.textfield.TextInputEditText clave;

    @NonNull public final android.widget.TextView detalle;

    @NonNull public final com.google.android.material.button.MaterialButton entrar;

    @NonNull public final android.widget.TextView estado;

    /**
     * franja and franjaVersion share the MaterialCardView type but have separate IDs. Each is
     * found and checked on its own, and franja is tried first.
     */
    @NonNull public final com.google.android.material.card.MaterialCardView franja;

    @NonNull public final com.google.android.material.card.MaterialCardView franjaVersion;

    /**
     * The binding only returns the RecyclerView reference; it sets no adapter or layout manager,
     * so the list stays empty until something else configures it.
     */
    @NonNull public final androidx.recyclerview.widget.RecyclerView lista;

    @NonNull public final android.widget.ImageView logoBarra;

    @NonNull public final android.widget.TextView mensaje;

    @NonNull public final android.widget.TextView mensajeBloqueo;

    @NonNull public final android.widget.TextView mensajeEntrar;

    @NonNull
    public final android.widget.TextView nombreBarra;

    @NonNull public final android.widget.TextView notasBloqueo;

    /**
     * panelEntrar is a ScrollView and panelTurno a LinearLayout. Each declared type must match the
     * view found under that ID, or the assignment in bind throws.
     */
    @NonNull public final android.widget.ScrollView panelEntrar;

    @NonNull public final android.widget.LinearLayout panelTurno;

    /**
     * Typed as the androidx SwipeRefreshLayout; the view with this ID must be that class or a
     * subclass for the typed lookup in bind to pass.
     */
    @NonNull public final androidx.swiperefreshlayout.widget.SwipeRefreshLayout refrescar;

    @NonNull public final android.widget.TextView textoVersion;

    @NonNull public final android.widget.TextView tituloBloqueo;

    @NonNull public final com.google.android.material.textfield.TextInputEditText usuario;

    /**
     * Looked up last, so when bind gets to checking vacio, all twenty-six other lookups have
     * already succeeded.
     */
    @NonNull public final android.widget.TextView vacio;

    /**
     * Private, with bind as its only caller, and every argument is stored without checks.
     * Arguments are positional, so the order in bind's new expression must match this list. Many
     * parameters share a type (eleven TextViews, five MaterialButtons), and swapping two of them
     * would compile but bind the wrong views.
     */
    private ActivityMainBinding(
            @NonNull android.widget.FrameLayout rootView,
            @NonNull com.google.android.material.button.MaterialButton accionFranja,
            @NonNull android.widget.TextView actualizado,
            @NonNull com.google.android.material.button.MaterialButton actualizarBloqueo,
            @NonNull com.google.android.material.button.MaterialButton actualizarVersion,
            @NonNull com.google.android.material.appbar.MaterialToolbar barra,
            @NonNull android.widget.ScrollView bloqueoVersion,
            @NonNull com.google.android.material.button.MaterialButton cerrarVersion,
            @NonNull com.google.android.material.textfield.TextInputEditText clave,
            @NonNull android.widget.TextView detalle,
            @NonNull com.google.android.material.button.MaterialButton entrar,
            @NonNull android.widget.TextView estado,
            @NonNull com.google.android.material.card.MaterialCardView franja,
            @NonNull com.google.android.material.card.MaterialCardView franjaVersion,
            @NonNull androidx.recyclerview.widget.RecyclerView lista,
            @NonNull android.widget.ImageView logoBarra,
            @NonNull android.widget.TextView mensaje,
            @NonNull android.widget.TextView mensajeBloqueo,
            @NonNull android.widget.TextView mensajeEntrar,
            @NonNull android.widget.TextView nombreBarra,
            @NonNull android.widget.TextView notasBloqueo,
            @NonNull android.widget.ScrollView panelEntrar,
            @NonNull android.widget.LinearLayout panelTurno,
            @NonNull androidx.swiperefreshlayout.widget.SwipeRefreshLayout refrescar,
            @NonNull android.widget.TextView textoVersion,
            @NonNull android.widget.TextView tituloBloqueo,
            @NonNull com.google.android.material.textfield.TextInputEditText usuario,
            @NonNull android.widget.TextView vacio) {
        // The assignments only copy references into final fields; the views stay owned by the tree
        // under rootView.
        this.rootView = rootView;
        this.accionFranja = accionFranja;
        this.actualizado = actualizado;
        this.actualizarBloqueo = actualizarBloqueo;
        this.actualizarVersion = actualizarVersion;
        this.barra = barra;
        this.bloqueoVersion = bloqueoVersion;
        this.cerrarVersion = cerrarVersion;
        this.clave = clave;
        this.detalle = detalle;
        this.entrar = entrar;
        this.estado = estado;
        this.franja = franja;
        this.franjaVersion = franjaVersion;
        this.lista = lista;
        this.logoBarra = logoBarra;
        this.mensaje = mensaje;
        this.mensajeBloqueo = mensajeBloqueo;
        this.mensajeEntrar = mensajeEntrar;
        this.nombreBarra = nombreBarra;
        this.notasBloqueo = notasBloqueo;
        this.panelEntrar = panelEntrar;
        this.panelTurno = panelTurno;
        this.refrescar = refrescar;
        this.textoVersion = textoVersion;
        this.tituloBloqueo = tituloBloqueo;
        this.usuario = usuario;
        this.vacio = vacio;
    }

    /**
     * Narrows the ViewBinding return type from View to FrameLayout, so callers get the root's own
     * type without a cast.
     */
    @Override
    @NonNull
    public android.widget.FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses a null parent and false, so the root is inflated detached and has no layout params
        // supplied by a parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // R is com.tallavio.chofer.R through the import, so this is the same layout constant
        // Gasolina names by its full path for its own layout. attachToRoot is false here so the
        // inflater uses the parent only for layout params.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // If attachToParent is true, parent must be non-null, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // Returning bind's result means inflate fails in the same way as bind when a view is
        // missing.
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id is reassigned before every lookup, so when the chain stops it holds the ID that
        // failed. That is the value the code after the nested ifs turns into a name.
        int id = R.id.accionFranja;
        com.google.android.material.button.MaterialButton accionFranja =
                ViewBindings.findChildViewById(rootView, id);
        // Each check guards everything after it. A null result skips all later lookups and falls
        // through to the code after the nested ifs, so at most one missing view is ever reported.
        if (accionFranja != null) {
            id = R.id.actualizado;
            // A TextView lookup also accepts any subclass, such as a MaterialButton, since
            // findChildViewById matches by ID and the type check only requires assignability.
            android.widget.TextView actualizado = ViewBindings.findChildViewById(rootView, id);
            if (actualizado != null) {
                id = R.id.actualizarBloqueo;
                com.google.android.material.button.MaterialButton actualizarBloqueo =
                        ViewBindings.findChildViewById(rootView, id);
                if (actualizarBloqueo != null) {
                    id = R.id.actualizarVersion;
                    com.google.android.material.button.MaterialButton actualizarVersion =
                            ViewBindings.findChildViewById(rootView, id);
                    // actualizarBloqueo, actualizarVersion, accionFranja, cerrarVersion and entrar
                    // are all MaterialButton. Only the ID decides which button each field gets, so
                    // two IDs pointing at the same kind of view cannot be told apart by type.
                    if (actualizarVersion != null) {
                        id = R.id.barra;
                        com.google.android.material.appbar.MaterialToolbar barra =
                                ViewBindings.findChildViewById(rootView, id);
                        if (barra != null) {
                            id = R.id.bloqueoVersion;
                            android.widget.ScrollView bloqueoVersion =
                                    ViewBindings.findChildViewById(rootView, id);
                            // Alphabetical order holds throughout: if bloqueoVersion and mensaje
                            // are both absent, bloqueoVersion fails first and mensaje is never
                            // tried.
                            if (bloqueoVersion != null) {
                                id = R.id.cerrarVersion;
                                com.google.android.material.button.MaterialButton cerrarVersion =
                                        ViewBindings.findChildViewById(rootView, id);
                                if (cerrarVersion != null) {
                                    id = R.id.clave;
                                    com.google.android.material.textfield.TextInputEditText clave =
                                            ViewBindings.findChildViewById(rootView, id);
                                    // detalle, estado and mensaje are plain TextViews found by
                                    // distinct IDs. A view present in the tree but under a
                                    // different ID counts as missing.
                                    if (clave != null) {
                                        id = R.id.detalle;
                                        android.widget.TextView detalle =
                                                ViewBindings.findChildViewById(rootView, id);
                                        if (detalle != null) {
                                            id = R.id.entrar;
                                            com.google.android.material.button.MaterialButton
                                                    entrar = ViewBindings.findChildViewById(rootView,
                                                            id);
                                            // Reaching this point means nine views have been
                                            // found; a null entrar stops the chain here with id
                                            // equal to R.id.entrar.
                                            if (entrar != null) {
                                                id = R.id.estado;
                                                android.widget.TextView estado =
                                                        ViewBindings.findChildViewById(rootView, id);
                                                if (estado != null) {
                                                    id = R.id.franja;
                                                    com.google.android.material.card.MaterialCardView
                                                            franja = ViewBindings.findChildViewById(
                                                                    rootView, id);
                                                    if (franja != null) {
                                                        id = R.id.franjaVersion;
                                                        com.google.android.material.card.MaterialCardView
                                                                franjaVersion =
                                                                ViewBindings.findChildViewById(
                                                                        rootView, id);
                                                        if (franjaVersion != null) {
                                                            id = R.id.lista;
                                                            androidx.recyclerview.widget.RecyclerView
                                                                    lista = ViewBindings.findChildViewById(
                                                                            rootView, id);
                                                            // lista must be a RecyclerView, or a subclass of it,
                                                            // from androidx.recyclerview.widget; a plain view
                                                            // with this ID fails the assignment rather than the
                                                            // null check.
                                                            if (lista != null) {
                                                                id = R.id.logoBarra;
                                                                android.widget.ImageView logoBarra =
                                                                        ViewBindings.findChildViewById(
                                                                                rootView, id);
                                                                if (logoBarra != null) {
                                                                    id = R.id.mensaje;
                                                                    android.widget.TextView mensaje =
                                                                            ViewBindings.findChildViewById(
                                                                                    rootView, id);
                                                                    // The three message TextViews, mensaje,
                                                                    // mensajeBloqueo and mensajeEntrar, are looked up
                                                                    // one after another in this order.
                                                                    if (mensaje != null) {
                                                                        id = R.id.mensajeBloqueo;
                                                                        android.widget.TextView
                                                                                mensajeBloqueo =
                                                                                ViewBindings.findChildViewById(
                                                                                        rootView,
                                                                                        id);
                                                                        if (mensajeBloqueo
                                                                                != null) {
                                                                            id = R.id.mensajeEntrar;
                                                                            android.widget.TextView
                                                                                    mensajeEntrar =
                                                                                    ViewBindings.findChildViewById(
                                                                                            rootView,
                                                                                            id);
                                                                            if (mensajeEntrar
                                                                                    != null) {
                                                                                id = R.id.nombreBarra;
                                                                                android.widget.TextView
                                                                                        nombreBarra =
                                                                                        ViewBindings.findChildViewById(
                                                                                                rootView,
                                                                                                id);
                                                                                if (nombreBarra
                                                                                        != null) {
                                                                                    id = R.id.notasBloqueo;
                                                                                    android.widget.TextView
                                                                                            notasBloqueo =
                                                                                            ViewBindings.findChildViewById(
                                                                                                    rootView,
                                                                                                    id);
                                                                                    // notasBloqueo is the twentieth lookup. A failure
                                                                                    // here means the nineteen views before it were all
                                                                                    // present.
                                                                                    if (notasBloqueo
                                                                                            != null) {
                                                                                        id = R.id.panelEntrar;
                                                                                        android.widget.ScrollView
                                                                                                panelEntrar =
                                                                                                ViewBindings.findChildViewById(
                                                                                                        rootView,
                                                                                                        id);
                                                                                        if (
                                                                                                panelEntrar
                                                                                                        != null) {
                                                                                            id = R.id.panelTurno;
                                                                                            android.widget.LinearLayout
                                                                                                    panelTurno =
                                                                                                    ViewBindings.findChildViewById(
                                                                                                            rootView,
                                                                                                            id);
                                                                                            if (
                                                                                                    panelTurno
                                                                                                            != null) {
                                                                                                id = R.id.refrescar;
                                                                                                androidx.swiperefreshlayout.widget.SwipeRefreshLayout
                                                                                                        refrescar =
                                                                                                        ViewBindings.findChildViewById(
                                                                                                                rootView,
                                                                                                                id);
                                                                                                // The refrescar check is nested in the panelTurno
                                                                                                // block, which in turn sits inside all the earlier
                                                                                                // checks.
                                                                                                if (
                                                                                                        refrescar
                                                                                                                != null) {
                                                                                                // Although it is written at the same indent as the
                                                                                                // refrescar check, this lookup runs only inside that
                                                                                                // check. The twenty-seven closing braces after the
                                                                                                // return close twenty-seven nested ifs.
                                                                                                id = R.id.textoVersion;
                                                                                                android.widget.TextView
                                                                                                        textoVersion =
                                                                                                        ViewBindings.findChildViewById(
                                                                                                                rootView,
                                                                                                                id);
                                                                                                if (
                                                                                                        textoVersion
                                                                                                                != null) {
                                                                                                    id = R.id.tituloBloqueo;
                                                                                                    android.widget.TextView
                                                                                                            tituloBloqueo =
                                                                                                            ViewBindings.findChildViewById(
                                                                                                                    rootView,
                                                                                                                    id);
                                                                                                    // tituloBloqueo, usuario and vacio are the last
                                                                                                    // three lookups. A missing one among them is
                                                                                                    // reported only when every earlier view was found.
                                                                                                    if (
                                                                                                            tituloBloqueo
                                                                                                                    != null) {
                                                                                                        id = R.id.usuario;
                                                                                                        com.google.android.material.textfield.TextInputEditText
                                                                                                                usuario =
                                                                                                                ViewBindings.findChildViewById(
                                                                                                                        rootView,
                                                                                                                        id);
                                                                                                        if (
                                                                                                                usuario
                                                                                                                        != null) {
                                                                                                            id = R.id.vacio;
                                                                                                            android.widget.TextView
                                                                                                                    vacio =
                                                                                                                    ViewBindings.findChildViewById(
                                                                                                                            rootView,
                                                                                                                            id);
                                                                                                            if (
                                                                                                                    vacio
                                                                                                                            != null) {
                                                                                                                // The cast to FrameLayout runs only after all
                                                                                                                // twenty-seven lookups have passed. If rootView is
                                                                                                                // some other class, the failure is a
                                                                                                                // ClassCastException here, not the missing-view
                                                                                                                // NullPointerException thrown further down.
                                                                                                                return new ActivityMainBinding(
                                                                                                                        (android.widget.FrameLayout) rootView,
                                                                                                                        accionFranja,
                                                                                                                        actualizado,
                                                                                                                        actualizarBloqueo,
                                                                                                                        actualizarVersion,
                                                                                                                        barra,
                                                                                                                        bloqueoVersion,
                                                                                                                        cerrarVersion,
                                                                                                                        clave,
                                                                                                                        detalle,
                                                                                                                        entrar,
                                                                                                                        estado,
                                                                                                                        franja,
                                                                                                                        franjaVersion,
                                                                                                                        lista,
                                                                                                                        logoBarra,
                                                                                                                        mensaje,
                                                                                                                        mensajeBloqueo,
                                                                                                                        mensajeEntrar,
                                                                                                                        nombreBarra,
                                                                                                                        notasBloqueo,
                                                                                                                        panelEntrar,
                                                                                                                        panelTurno,
                                                                                                                        refrescar,
                                                                                                                        textoVersion,
                                                                                                                        tituloBloqueo,
                                                                                                                        usuario,
                                                                                                                        vacio);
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
                    }
                }
            }
            }
        }
        // Reached only when one lookup returned null. getResourceName returns the full name of the
        // last ID tried, for example "com.tallavio.chofer:id/panelTurno" when that LinearLayout
        // is absent.
        String missingId = rootView.getResources().getResourceName(id);
        // The failure is a NullPointerException whose message joins the fixed prefix and the full
        // name, e.g. "Missing required view with ID: com.tallavio.chofer:id/vacio". No binding
        // object exists after this.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
