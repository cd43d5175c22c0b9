package gr.cytaza.bikesharing;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coupon screen. The typed code is posted with the user's id to /api/coupon/redeem; on success the
 * returned biker's raised balance is saved as getBiker saves it and the profile opens. A
 * zero count means the code is unknown or already used.
 */
public class CouponActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());
        Omni.setupContext(getActivity());

        final View view = inflater.inflate(R.layout.activity_coupon, container, false);

        final EditText coupon_code = (EditText) view.findViewById(R.id.coupon_code);
        Button btn_redeem_coupon = (Button) view.findViewById(R.id.btn_redeem_coupon);

        btn_redeem_coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = coupon_code.getText().toString().trim();

                if (code.length() <= 0) {
                    LoginActivity.showTimedAlert(getActivity(), getResources().getString(R.string.code_coupon_failure), getResources().getString(R.string.code_coupon_enter_code), 2000);
                } else if (!isNetworkAvailable()) {
                    LoginActivity.showTimedAlert(getActivity(), getResources().getString(R.string.code_connection_error), getResources().getString(R.string.code_error_network), 3000);
                } else {
                    // If no UserID is saved, "0" goes out as biker_id and the server refuses it.
                    String biker_id = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserID", "0");
                    redeemCoupon(biker_id, code);
                }
            }
        });

        return view;
    }

    public void redeemCoupon(String biker_id, String code) {
        // Dismissed first in both listeners.
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/coupon/redeem";

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("biker_id", biker_id);
            jsonBody.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                if (!isAdded()) return; // the user has left this screen
                try {
                    // "0" means the code is unknown or was already used; nothing is saved. Only the
                    // balance changes with a coupon, so only UserBalance is stored here; the profile
                    // reloads the rest with getBiker.
                    if (!response.getString("count").toString().equals("0")) {

                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor edit = SP.edit();
                        JSONObject biker = response.getJSONArray("bikers").getJSONObject(0);
                        // The balance arrives as cents and is stored as a float, as getBiker does.
                        edit.putFloat("UserBalance", Float.parseFloat(biker.get("balance").toString()));
                        edit.apply();

                        LoginActivity.showTimedAlert(getActivity(), getResources().getString(R.string.code_coupon_success), String.format(getResources().getString(R.string.code_coupon_success_text), String.format("%.2f", SP.getFloat("UserBalance", 0) / 100) + "€"), 3000);

                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        ft.replace(R.id.content_fragment, new UserActivity()).addToBackStack(null);
                        ft.commit();

                    } else {
                        LoginActivity.showTimedAlert(getActivity(), getResources().getString(R.string.code_coupon_failure), getResources().getString(R.string.code_coupon_invalid), 3000);
                    }
                } catch (JSONException e) {
                    LoginActivity.showTimedAlert(getActivity(), getResources().getString(R.string.code_coupon_failure), getResources().getString(R.string.code_error_network), 3000);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                if (!isAdded()) return; // the user has left this screen
                LoginActivity.showTimedAlert(getActivity(), getResources().getString(R.string.code_coupon_failure), getResources().getString(R.string.code_error_network), 3000);
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // NO_WRAP keeps the encoded credentials on one line, as a header value requires.
                String auth = "Basic " + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };

        // 20 s timeout and no retries, so a code is never sent twice.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        ApiHelper.getRequestQueue(getContext()).add(jsObjRequest);
    }
}
