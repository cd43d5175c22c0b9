/*
 * Lets the user pick a top-up amount on a scrolling wheel and then moves on to coupon entry or
 * payment. onCreateView reads the project ID first, and PricesLoopView needs it to pick the
 * smallest amount. The wheel's listener keeps selected_index in step with the wheel and sets the
 * bonus text. The select button turns selected_index into the "PaymentAmount" preference before
 * opening PaymentActivity. Amounts are stored as the euro value times 100; for example, 10€ is
 * stored as "1000".
 */
package gr.cytaza.bikesharing;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemScrollListener;
import com.weigan.loopview.OnItemSelectedListener;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;

public class SelectPriceActivity extends MyFragment {

    public LoopView loopView;
    public TextView bonus;
    /**
     * Starts at 1, the same position PricesLoopView gives the wheel, so it matches the 10€ entry
     * before any scrolling.
     */
    public int selected_index = 1;

    /**
     * Set in onCreateView before PricesLoopView runs; project "16" changes both the first wheel
     * entry and its stored amount.
     */
    public String project_id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());
        Omni.setupContext(getActivity());

        final View result = inflater.inflate(R.layout.activity_selectprice, container, false);
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        String user_verified = mPrefs.getString("UserPaymentVerified", "0");
        project_id = mPrefs.getString("ProjectID", "0");

        loopView = (LoopView) result.findViewById(R.id.loopView);
		bonus = (TextView) result.findViewById(R.id.bonus);
			
        // Called after loopView and bonus are looked up, because the selection listener writes
        // into bonus.
        PricesLoopView();

        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        // The stored amount starts at "1000" to match the wheel's initial 10€ position, until the
        // select button overwrites it.
        prefsEditor.putString("PaymentAmount", "1000");
        prefsEditor.apply();

        String project_white_logo = mPrefs.getString("ProjectWhiteLogo", "");
        // Loads the project's white logo from /images/projects/ when one is stored; otherwise it
        // loads the generic /images/logo.png.
        if (project_white_logo != null && !project_white_logo.isEmpty()) {
            new DownloadImageTask((ImageView) result.findViewById(R.id.project_logo))
                    .execute(SecurePreferences.getStringValue(getContext(), "api_url", "") + "/images/projects/" + project_white_logo);
        } else {
            new DownloadImageTask((ImageView) result.findViewById(R.id.project_logo))
                    .execute(SecurePreferences.getStringValue(getContext(), "api_url", "") + "/images/logo.png");
        }

        TextView add_coupon = (TextView) result.findViewById(R.id.add_coupon);
        add_coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTrans = fragmentManager.beginTransaction();
                fragmentTrans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                fragmentTrans.replace(R.id.content_fragment, new CouponActivity()).addToBackStack(null);
                fragmentTrans.commit();
            }
        });

        TextView select_amount = (TextView) result.findViewById(R.id.select_amount);
        select_amount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor prefsEditor = mPrefs.edit();

                // Index-to-amount mapping. Index 0 is "300" for project "16" (3€) and "500"
                // otherwise (5€); 1 is "1000", 2 is "2000" and 3 is "5000". Any other index keeps
                // the amount already stored.
                if (selected_index == 0) {
                    if (project_id.equals("16")) {
                        prefsEditor.putString("PaymentAmount", "300");
                    } else {
                        prefsEditor.putString("PaymentAmount", "500");
                    }
                } else if (selected_index == 1) {
                    prefsEditor.putString("PaymentAmount", "1000");
                } else if (selected_index == 2) {
                    prefsEditor.putString("PaymentAmount", "2000");
                } else if (selected_index == 3) {
                    prefsEditor.putString("PaymentAmount", "5000");
                }
                // apply updates the in-memory preferences at once, so the payment screen opened
                // next reads the new amount.
                prefsEditor.apply();

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTrans = fragmentManager.beginTransaction();
                fragmentTrans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                fragmentTrans.replace(R.id.content_fragment, new PaymentActivity()).addToBackStack(null);
                fragmentTrans.commit();

            }
        });

        return result;
    }

    public void PricesLoopView() {

        ArrayList<String> list = new ArrayList<>();
        // The first entry must stay aligned with the index-0 amounts in the select handler: 3€
        // with "300" and 5€ with "500".
        if(project_id.equals("16")){
            list.add("3€");
        }else {
            list.add("5€");
        }
        list.add("10€");
        list.add("20€");
        list.add("50€");

        loopView.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // Index 0 clears the bonus text. Indexes 1, 2 and 3 show bonus_1, bonus_3 and
                // bonus_10.
                selected_index = index;
                if(index == 0){
                    bonus.setText("");
                }else if(index == 1){
                    bonus.setText(getResources().getString(R.string.bonus_1));
                }else if(index == 2){
                    bonus.setText(getResources().getString(R.string.bonus_3));
                }else if(index == 3){
                    bonus.setText(getResources().getString(R.string.bonus_10));
                }
            }
        });

        // Both scroll callbacks are empty; only the selection listener above affects state.
        loopView.setOnItemScrollListener(new OnItemScrollListener() {
            @Override
            public void onItemScrollStateChanged(LoopView loopView, int oldState, int newState, int oldScrollPos, int newScrollPos) {

            }

            @Override
            public void onItemScrolling(LoopView loopView, int oldPos, int newPos, int visibleCount) {

            }
        });

        // The items are set before the initial position, and selected_index is assigned directly
        // so that it matches position 1 without waiting for a selection callback.
        loopView.setItems(list);
        loopView.setInitPosition(1);
        selected_index = 1;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(getContext().CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns true only when an active network exists and reports itself connected; if there
        // is no active network, the result is false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
