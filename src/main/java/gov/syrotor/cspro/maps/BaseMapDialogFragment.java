/*
 * Shows a dialog of three base-map images, reports the tapped one as a numeric map type to the
 * fragment that opened it, then closes. The listener comes from the target fragment in onCreate,
 * so the caller must set a target fragment implementing BaseMapDialogListener before the dialog is
 * created, or creation throws.
 */
package gov.syrotor.cspro.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import gov.syrotor.cspro.csentry.R;

public class BaseMapDialogFragment extends DialogFragment {
    public interface BaseMapDialogListener {
        void onMapChosen(int mapType);
    }

    /**
     * Set once in onCreate and read by every click handler, so it is non-null once onCreate
     * returns normally.
     */
    private BaseMapDialogListener m_listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Failing here, rather than at the first tap, reports a missing or wrong target as soon as
        // the dialog is created.
        if( getTargetFragment() == null )
            throw new RuntimeException("Must set target fragment to class that implements BaseMapDialogFragment.BaseMapDialogListener");

        if( ! (getTargetFragment() instanceof BaseMapDialogListener) )
            throw new RuntimeException(getTargetFragment().toString() + " must implement BaseMapDialogFragment.BaseMapDialogListener");

        m_listener = (BaseMapDialogListener) getTargetFragment();
    }

    public static BaseMapDialogFragment newInstance() {
        return new BaseMapDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_base_map, container);

        // Base map codes passed to the listener: 1 = normal, 2 = hybrid, 3 = satellite
        view.findViewById(R.id.image_map_normal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the choice before the dialog is dismissed; the hybrid and
                // satellite handlers keep the same order.
                m_listener.onMapChosen(1);
                dismiss();
            }
        });

        view.findViewById(R.id.image_map_hybrid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_listener.onMapChosen(2);
                dismiss();
            }
        });

        view.findViewById(R.id.image_map_satellite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_listener.onMapChosen(3);
                dismiss();
            }
        });

        return view;
    }
}
