/*
 * Stand-in for androidx.fragment.app.DialogFragment, which no registry reachable here serves:
 * it hands everything on to the framework's android.app.DialogFragment.
 */
package androidx.fragment.app;

/**
 * Extends the framework class, unlike androidx's own, which extends androidx Fragment.
 */
public class DialogFragment extends android.app.DialogFragment {
}
