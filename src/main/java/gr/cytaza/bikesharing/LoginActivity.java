/*
 * A login fragment wires two controls: the sign-up link opens RegisterActivity, and the login
 * button posts the typed credentials. Each post carries a Basic Authorization header built from
 * ApiHelper's API username and password, not from the biker's login. On a matching answer,
 * storeBiker copies the first returned biker into default SharedPreferences before the content
 * fragment is replaced, so the next screen can read those keys. The static helpers showFailure,
 * showTimedAlert and storeBiker need only a Context, which lets other screens call them without a
 * LoginActivity instance; CouponActivity shows its results with showTimedAlert.
 */
package gr.cytaza.bikesharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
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
 * Login screen. Posts the e-mail and password to /api/biker/login; on success the returned biker
 * is saved to default SharedPreferences and the screen moves to the map, or to
 * VerificationActivity while the mobile number is not verified.
 */
public class LoginActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // ApiHelper must get the Activity before getHeaders reads the API credentials and before
        // getRequestQueue is called on a tap.
        ApiHelper.setupContext(getActivity());

        final View view = inflater.inflate(R.layout.activity_login, container, false);

        final EditText input_email = (EditText) view.findViewById(R.id.input_email);
        final EditText input_password = (EditText) view.findViewById(R.id.input_password);
        Button btn_login = (Button) view.findViewById(R.id.btn_login);
        TextView link_signup = (TextView) view.findViewById(R.id.link_signup);

        // The sign-up screen is added to the back stack, so Back returns to this login form.
        link_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.replace(R.id.content_fragment, new RegisterActivity()).addToBackStack(null);
                ft.commit();
            }
        });

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new dialog is shown for each tap; the first step of both listeners dismisses
                // it, whatever the outcome.
                final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
                String API_URL = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/biker/login";

                JSONObject jsonBody = new JSONObject();
                try {
                    // Only the e-mail is trimmed; the password goes out exactly as typed, so
                    // leading or trailing spaces count.
                    jsonBody.put("email", input_email.getText().toString().trim());
                    jsonBody.put("password", input_password.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, API_URL, jsonBody,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                progress.dismiss();
                                // getResources, getActivity and getFragmentManager need an
                                // attached fragment, so a late answer after the user has left does
                                // nothing more.
                                if (!isAdded()) return; // the user has left this screen
                                try {
                                    // "count" "0" (or no biker in the answer) means the e-mail and
                                    // password did not match.
                                    if (!response.getString("count").equals("0") && response.getJSONArray("bikers").length() > 0) {
                                        // Only the first biker in the array is used; any others
                                        // are ignored.
                                        JSONObject biker = response.getJSONArray("bikers").getJSONObject(0);
                                        // storeBiker runs before navigation, so the next screen
                                        // finds the saved keys. If a field is missing or the
                                        // balance cannot be parsed, it throws; the catch below
                                        // then shows the wrong-credentials message and the screen
                                        // stays put.
                                        storeBiker(getContext(), biker);

                                        Fragment next;
                                        // Only the exact string "0" sends the biker to
                                        // verification; any other value, such as "1", goes to the
                                        // map.
                                        if (biker.getString("mobile_verified").equals("0")) {
                                            next = new VerificationActivity();
                                        } else {
                                            next = new MapActivity();
                                        }
                                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                        ft.replace(R.id.content_fragment, next).addToBackStack(null);
                                        ft.commit();
                                    } else {
                                        showFailure(getActivity(), R.string.code_login_failure, R.string.code_login_wrong_credentials);
                                    }
                                } catch (Exception e) {
                                    showFailure(getActivity(), R.string.code_login_failure, R.string.code_login_wrong_credentials);
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                progress.dismiss();
                                if (!isAdded()) return; // the user has left this screen
                                // Volley calls this for timeouts, lost connections and non-2xx
                                // HTTP statuses, and all of them get the same network message.
                                showFailure(getActivity(), R.string.code_login_failure, R.string.code_error_network);
                                error.printStackTrace();
                            }
                        }
                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Volley asks for these headers when it sends the request. NO_WRAP keeps
                        // the Base64 credentials on one line, which a header value requires.
                        Map<String, String> params = new HashMap<String, String>();
                        String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                        String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                        params.put("Content-Type", "application/json");
                        params.put("Authorization", auth);
                        return params;
                    }
                };

                // Sent exactly once, like the other account calls.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // With Volley's default delivery, both listeners run on the main thread.
                ApiHelper.getRequestQueue(getContext()).add(jsonObjectRequest);
            }
        });

        return view;
    }

    /**
     * A failure dialog that closes itself after 3 s, like RegisterActivity's. Also used by
     * VerificationActivity.
     */
    static void showFailure(Context context, int title, int message) {
        // Both arguments are string resource ids that are looked up here, so the context must be
        // non-null and able to resolve them.
        showTimedAlert(context, context.getString(title), context.getString(message), 3000);
    }

    /**
     * An alert with no buttons that closes itself after delay ms; CouponActivity shows its
     * results with it.
     */
    static void showTimedAlert(Context context, String title, String message, int delay) {
        // The dialog has no buttons, so only the delayed dismiss below or a cancel by the user
        // closes it.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setIcon(R.drawable.alert_icon);
        alertDialog.show();
        // new Handler() binds to the calling thread's Looper, so this method must be called from a
        // thread that has one, such as the main thread where the listeners run.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                alertDialog.dismiss();
            }
        }, delay);
    }

    /**
     * Saves one biker from the server under the keys MyFragment.getBiker writes. Every required
     * field is read before apply(), so a biker with a missing field throws and nothing is saved.
     * topup_enabled and taxis_validation are optional.
     */
    static void storeBiker(Context context, JSONObject biker) throws JSONException {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString("UserID", biker.getString("id"));
        edit.putString("UserFirstname", biker.getString("first_name"));
        edit.putString("UserLastname", biker.getString("last_name"));
        edit.putString("UserEmail", biker.getString("email"));
        edit.putString("UserMobile", biker.getString("mobile"));
        edit.putString("UserAddress", biker.getString("address"));
        // When an optional key is absent, the value saved earlier under that preference is left as
        // it was, not cleared.
        if (biker.has("topup_enabled"))
            edit.putString("UserTopupEnabled", biker.getString("topup_enabled"));
        if (biker.has("taxis_validation"))
            edit.putString("UserTaxisValidation", biker.getString("taxis_validation"));
        edit.putString("UserIdentityVerified", biker.getString("identity_verified"));
        edit.putString("UserBirthYear", biker.getString("birth_year"));
        edit.putString("UserMobileVerified", biker.getString("mobile_verified"));
        edit.putString("UserPaymentVerified", biker.getString("payment_verified"));
        edit.putString("UserAvatar", biker.getString("avatar"));
        edit.putString("UserDisability", biker.getString("disabled"));
        // get().toString() accepts the balance as either a JSON number or a string; for example,
        // 1250 is stored as 1250.0f, which CouponActivity divides by 100 for display.
        edit.putFloat("UserBalance", Float.parseFloat(biker.get("balance").toString()));
        // apply() updates the in-memory preferences at once and writes to disk later, so a
        // fragment opened right after this reads the new values.
        edit.apply();
    }

}
