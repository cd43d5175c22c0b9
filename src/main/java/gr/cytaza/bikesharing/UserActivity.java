/*
 * Profile screen: builds the view, has getBiker fill it for the stored user, and wires two buttons
 * that each push another screen over this one.
 */
package gr.cytaza.bikesharing;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Profile screen. MyFragment.getBiker fetches the stored user from the server, saves it again and
 * fills the name, e-mail, mobile and balance. Two buttons open the profile editor and the top-up.
 */
public class UserActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());

        final View view = inflater.inflate(R.layout.activity_user, container, false);

        // With no saved UserID, the request goes out for "0".
        String UserID = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserID", "0");
        getBiker(view, UserID);

        ((Button) view.findViewById(R.id.btn_edit_profile)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new EditUserActivity());
            }
        });
        ((Button) view.findViewById(R.id.btn_top_up)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new SelectPriceActivity());
            }
        });

        return view;
    }

    /**
     * Replaces the content with the given screen and adds it to the back stack, so Back returns to
     * the profile; the animations match the other screen changes.
     */
    void open(Fragment screen) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        ft.replace(R.id.content_fragment, screen).addToBackStack(null);
        ft.commit();
    }

}
