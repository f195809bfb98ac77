/*
 * Builds the settings panel from a byte array passed as fragment arguments, and reports each
 * player change back to the hosting activity. newInstance stores the bytes in the arguments and
 * the typeface in a field. onCreateView reads the bytes to set checks, radio choices, the space
 * theme's enabled state and which buttons show, styling each view before attaching this fragment
 * as listener. onAttach takes the activity as the listener, so the host must implement
 * OnFragmentInteractionListener; onDetach clears it, and both callbacks drop events while it is
 * null.
 */
package ua.zentalio.seabattlebt;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * The settings screen shown over the scene. Each change or click is handed to the activity
 * through OnFragmentInteractionListener with the view's id and its checked state.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private static final String ARG_SETTINGS = "settings";
    /**
     * Index i here reads settings[i], so the order must match bytes 0 to 2 of the layout.
     */
    private static final int[] CHECK_BOXES = {R.id.checkBox1, R.id.checkBoxAutoTurn, R.id.checkBoxVibration};
    /**
     * Index i is the difficulty value in settings[5] that checks this radio, so a stored 1 checks
     * radio1.
     */
    private static final int[] DIFFICULTY_RADIOS = {R.id.radio0, R.id.radio1, R.id.radio2};
    /**
     * All three get this fragment as click listener, and their clicks are reported with isChecked
     * false.
     */
    private static final int[] BUTTONS = {R.id.button_unlock_theme, R.id.sign_in_button, R.id.sign_out_button};

    private Typeface typeface;
    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Integer id, boolean isChecked);
    }

    /**
     * @param settings the byte layout MainActivity.showSettings documents: 0 sound, 1 auto turn,
     *                 2 vibration, 3 classic theme, 4 space theme available, 5 difficulty,
     *                 6 sign-in button visible
     */
    public static SettingsFragment newInstance(Typeface typeface, byte[] settings) {
        SettingsFragment fragment = new SettingsFragment();
        fragment.typeface = typeface;
        Bundle args = new Bundle();
        args.putByteArray(ARG_SETTINGS, settings);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement the
        // listener.
        mListener = (OnFragmentInteractionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // The array must hold at least seven bytes, since indices up to 6 are read below.
        byte[] settings = getArguments().getByteArray(ARG_SETTINGS);
        for (int i = 0; i < CHECK_BOXES.length; i++) {
            checkable(view, CHECK_BOXES[i], settings[i] == 1);
        }
        for (int i = 0; i < DIFFICULTY_RADIOS.length; i++) {
            checkable(view, DIFFICULTY_RADIOS[i], settings[5] == i);
        }
        // Byte 3 picks the theme: 1 checks Classic and 0 checks Space, and any other value leaves
        // both unchecked.
        checkable(view, R.id.radioClassic, settings[3] == 1);
        // Space stays shown but cannot be chosen until byte 4 is 1.
        checkable(view, R.id.radioSpace, settings[3] == 0).setEnabled(settings[4] == 1);
        for (int id : BUTTONS) {
            styled(view, id).setOnClickListener(this);
        }
        // The unlock button shows only while the space theme is unavailable, the mirror of the
        // enabled flag above.
        view.findViewById(R.id.button_unlock_theme).setVisibility(settings[4] == 0 ? View.VISIBLE : View.GONE);
        // Exactly one of sign-in and sign-out is visible, switched by byte 6.
        view.findViewById(R.id.sign_in_button).setVisibility(settings[6] == 1 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.sign_out_button).setVisibility(settings[6] == 1 ? View.GONE : View.VISIBLE);
        return view;
    }

    /** Shows the saved state, then listens, so that only the player's changes are reported. */
    private CompoundButton checkable(View view, int id, boolean checked) {
        CompoundButton button = (CompoundButton) styled(view, id);
        button.setChecked(checked);
        button.setOnCheckedChangeListener(this);
        return button;
    }

    private TextView styled(View view, int id) {
        TextView textView = view.findViewById(id);
        textView.setTypeface(typeface);
        textView.setTextColor(MainActivity.textColor);
        return textView;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Checking a radio button unchecks the other one of its group; only the checked one is
        // the player's choice.
        if (button instanceof RadioButton && !isChecked) {
            return;
        }
        if (mListener != null) {
            // The id arrives boxed as an Integer; for a checkbox isChecked is its new state, and
            // for a radio it is always true by this point.
            mListener.onFragmentInteraction(button.getId(), isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onFragmentInteraction(v.getId(), false);
        }
    }
}
