/*
 * Shows the user's completed payments as a list. onCreateView loads the header logo, warns when
 * there is no network, and then calls getPayments, which posts a request with basic
 * authentication. The response is parked in default shared preferences under PaymentsTable.
 * showPayments reads it back, turns each entry into a Payments object for a PaymentsAdapter, and
 * then deletes the key.
 */
package gr.cytaza.bikesharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsActivity extends MyFragment  {
    /**
     * showPayments clears and refills this list, and it is handed to the adapter as the same
     * object, not a copy.
     */
    List<Payments> payments = new ArrayList<Payments>();
    JSONObject payments_json;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        Omni.setupContext(getActivity());
        final View view = inflater.inflate(R.layout.activity_payments, container, false);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String project_white_logo = defaultSharedPreferences.getString("ProjectWhiteLogo", "");

        if(project_white_logo != null && !project_white_logo.isEmpty()) {
            new PaymentsActivity.DownloadImageTask((ImageView) view.findViewById(R.id.project_logo)).execute(SecurePreferences.getStringValue(getContext(), "api_url", "") + "/images/projects/" + project_white_logo);
        }
        else {
            new PaymentsActivity.DownloadImageTask((ImageView) view.findViewById(R.id.project_logo)).execute(SecurePreferences.getStringValue(getContext(), "api_url", "") + "/images/logo.png");
        }

        // The warning does not stop the request below, because getPayments still runs. The dialog
        // cannot be cancelled, so the only way out is OK, which replaces the content fragment with
        // UserActivity and adds that swap to the back stack.
        if (!isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.replace(R.id.content_fragment, new UserActivity()).addToBackStack(null);
                    transaction.commit();
                }
            });

            AlertDialog alert = builder.create();
            alert.setTitle(getResources().getString(R.string.code_connection_error));
            alert.setMessage(getResources().getString(R.string.code_need_internet_to_see_payments));
            alert.setIcon(R.drawable.alert_icon);

            alert.setCancelable(false);
            alert.show();
        }

        // A user with no stored ID is sent as 0.
        String UserID = defaultSharedPreferences.getString("UserID", "0");
        getPayments(view, UserID);

        return view;
    }

    public void getPayments(final View view, String userID) {
        // Both the success and error listeners dismiss this dialog first.
        final ProgressDialog loading = ProgressDialog.show(this.getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/payment";
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("biker_id", userID);
            postParams.put("completed", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, postParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loading.dismiss(); //Dismisses the progress dialog
                // The dialog is dismissed before this check, so it is closed even when the
                // fragment has left. After the check, nothing touches the fragment's context or
                // views once it is detached.
                if (!isAdded()) return; // the user has left this screen
                try {
                    // A count of exactly 0 skips saving, so showPayments then finds no table and
                    // attaches no list. apply updates the in-memory preferences at once, so the
                    // read in showPayments sees the new value before it reaches disk.
                    String countID = response.getString("count").toString();

                    if(!countID.equals("0")) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("PaymentsTable", response.toString());
                        editor.apply();
                    }
                } catch (JSONException e) { e.printStackTrace(); }

                showPayments(view);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading.dismiss(); //Dismisses the progress dialog

                error.printStackTrace();
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Credentials from ApiHelper are joined as user:password and Base64-encoded with
                // NO_WRAP, so no trailing newline ends up inside the Authorization header value.
                Map<String, String> headers = new HashMap<String, String>();
                String creds = String.format("%s:%s", ApiHelper.getAPI_username(), ApiHelper.getAPI_password());
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };

        int socketTimeout = 20000;
        // This sets a 20-second socket timeout, zero retries and a backoff multiplier of 1. A slow
        // server therefore produces a single error callback after about 20 seconds, not a repeated
        // POST.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        jsonObjReq.setRetryPolicy(policy);

        RequestQueue requestQueue = ApiHelper.getRequestQueue(this.getContext());
        requestQueue.add(jsonObjReq);
    }

    public void showPayments(View view) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The default 0 is not a JSON object. With no stored table the constructor throws, the
        // catch skips attaching an adapter, and the key removal below still runs.
        String payments_str = preferences.getString("PaymentsTable","0");

        // Load payments
        try {
            payments_json = new JSONObject(payments_str);
            payments.clear();

            // The loop trusts count rather than the array length. If count is larger than the
            // array, getJSONObject throws partway, the entries already added stay in the list, and
            // no adapter is attached. A count that is not a number throws NumberFormatException,
            // which this catch does not handle.
            for (int i=0; i<Integer.parseInt(payments_json.getString("count")); i++) {
                String payment_id = payments_json.getJSONArray("payments").getJSONObject(i).getString("id");
                String payment_date = payments_json.getJSONArray("payments").getJSONObject(i).getString("created_at");
                String payment_order = payments_json.getJSONArray("payments").getJSONObject(i).getString("order_id");
                String payment_amount = payments_json.getJSONArray("payments").getJSONObject(i).getString("amount");
                String payment_transaction = payments_json.getJSONArray("payments").getJSONObject(i).getString("transaction_id");
                Payments current = new Payments(payment_id, payment_date, payment_order, payment_amount, payment_transaction);
                payments.add(current);
            }

            ListView payments_list = (ListView)view.findViewById(R.id.payments_list);
            PaymentsAdapter paymentsAdapter = new PaymentsAdapter(payments, this);
            payments_list.setAdapter(paymentsAdapter);
        } catch (JSONException e) { e.printStackTrace(); }

        // Remove payments from preferences
        SharedPreferences.Editor editor = preferences.edit();
        // A synchronous commit removes the table, so a later showPayments never rebuilds from an
        // old response. Fresh data has to come through getPayments again.
        editor.remove("PaymentsTable");
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
