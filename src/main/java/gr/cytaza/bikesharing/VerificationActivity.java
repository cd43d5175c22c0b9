/*
 * Lets the user type the SMS code and posts it to /api/biker/{UserID}/verify with Basic
 * authentication. The reply counts as a success only when its count is not "0" and its bikers
 * array has an element; that first biker is then saved through LoginActivity.storeBiker and the
 * profile replaces this screen. Any other reply, a parse error or a network error shows a failure
 * dialog and leaves the user here to try again.
 */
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
import android.widget.TextView;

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
 * Mobile verification screen. The code the server sent by SMS is posted to
 * /api/biker/{UserID}/verify; on success the returned biker is saved again and the profile opens.
 */
public class VerificationActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());

        final View view = inflater.inflate(R.layout.activity_verification, container, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Read once when the view is built; every tap uses this id, which is "0" if none is saved.
        final String UserID = prefs.getString("UserID", "0");

        TextView verification_text = (TextView) view.findViewById(R.id.verification_text);
        // Shows the saved mobile the code was sent to, or an empty string if none is saved.
        verification_text.setText(getResources().getString(R.string.code_verification_sent, prefs.getString("UserMobile", "")));

        final EditText input_code = (EditText) view.findViewById(R.id.input_code);
        Button btn_verify = (Button) view.findViewById(R.id.btn_verify);

        btn_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap builds its own dialog and request; both listeners dismiss the dialog.
                final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
                String API_URL = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/biker/" + UserID + "/verify";

                JSONObject jsonBody = new JSONObject();
                try {
                    // Trimmed so that spaces around a pasted code are not sent: " 1234 " goes out
                    // as "1234".
                    jsonBody.put("code", input_code.getText().toString().trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, API_URL, jsonBody,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                progress.dismiss();
                                if (!isAdded()) return; // the user has left this screen
                                try {
                                    // The length check keeps getJSONObject(0) from throwing when
                                    // count is not "0" but the array is empty.
                                    if (!response.getString("count").equals("0") && response.getJSONArray("bikers").length() > 0) {
                                        // The stored user is replaced with the server's reply, so
                                        // later reads of the stored user see the record as
                                        // returned after verification.
                                        LoginActivity.storeBiker(getContext(), response.getJSONArray("bikers").getJSONObject(0));

                                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                        // Added to the back stack, so Back from the profile
                                        // returns to this screen.
                                        ft.replace(R.id.content_fragment, new UserActivity()).addToBackStack(null);
                                        ft.commit();
                                    } else {
                                        LoginActivity.showFailure(getActivity(), R.string.code_verification_failure, R.string.code_verification_wrong_code);
                                    }
                                } catch (Exception e) {
                                    LoginActivity.showFailure(getActivity(), R.string.code_verification_failure, R.string.code_verification_wrong_code);
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                progress.dismiss();
                                // A failure that arrives after the user has left shows nothing.
                                if (!isAdded()) return; // the user has left this screen
                                LoginActivity.showFailure(getActivity(), R.string.code_verification_failure, R.string.code_error_network);
                                error.printStackTrace();
                            }
                        }
                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                        String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                        params.put("Content-Type", "application/json");
                        params.put("Authorization", auth);
                        return params;
                    }
                };

                // 20 s timeout and no retries, so each tap posts the code once.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                ApiHelper.getRequestQueue(getContext()).add(jsonObjectRequest);
            }
        });

        return view;
    }

}
