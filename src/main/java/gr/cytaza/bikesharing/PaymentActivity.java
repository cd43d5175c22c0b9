package gr.cytaza.bikesharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Top-up screen for the amount chosen in SelectPriceActivity ("PaymentAmount", in cents). It asks
 * /api/payment/add; an answer holding "redirectToACSForm" opens the 3-D Secure form in
 * PaymentVivaWVActivity, any other answer opens the hosted page in PaymentWVActivity. Either
 * activity's result opens PaymentResultActivity.
 */
public class PaymentActivity extends MyFragment {

    public static final int PAYMENT_REQUEST_CODE = 2001;

    /**
     * Set once the payment is asked, so a second view of this fragment does not ask for a second
     * payment.
     */
    boolean payment_requested = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());
        Omni.setupContext(getActivity());

        final View view = inflater.inflate(R.layout.activity_payment, container, false);
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Cents, as SelectPriceActivity stores it; "1000" is shown as 10.00€.
        String amount = mPrefs.getString("PaymentAmount", "1000");
        TextView payment_amount = (TextView) view.findViewById(R.id.payment_amount);
        payment_amount.setText(String.format("%.2f", Float.parseFloat(amount) / 100) + "€");

        if (!isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    ft.replace(R.id.content_fragment, new UserActivity()).addToBackStack(null);
                    ft.commit();
                }
            });
            AlertDialog alert = builder.create();
            alert.setTitle(getResources().getString(R.string.code_connection_error));
            alert.setMessage(getResources().getString(R.string.code_error_network));
            alert.setIcon(R.drawable.alert_icon);
            alert.setCancelable(false);
            alert.show();
        } else if (!payment_requested) {
            payment_requested = true;
            String biker_id = mPrefs.getString("UserID", "0");
            addPayment(biker_id, amount);
        }

        return view;
    }

    public void addPayment(String biker_id, final String amount) {
        // Dismissed first in both listeners.
        final ProgressDialog loading = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/payment/add";

        JSONObject postParams = new JSONObject();
        try {
            postParams.put("biker_id", biker_id);
            postParams.put("amount", amount);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, postParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loading.dismiss();
                if (!isAdded()) return; // the user has left this screen
                Intent intent;
                if (response.has("redirectToACSForm")) {
                    // The card issuer asks for 3-D Secure: its form HTML is shown as given.
                    intent = new Intent(getActivity(), PaymentVivaWVActivity.class);
                    intent.putExtra("redirectToACSForm", response.optString("redirectToACSForm"));
                } else {
                    // The hosted page gets the amount in its query unchanged, so in cents too.
                    intent = new Intent(getActivity(), PaymentWVActivity.class);
                    intent.putExtra("amount", amount);
                }
                startActivityForResult(intent, PAYMENT_REQUEST_CODE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading.dismiss();
                if (!isAdded()) return; // the user has left this screen
                AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                alert.setTitle(getResources().getString(R.string.code_payment_failure));
                alert.setMessage(getResources().getString(R.string.code_error_network));
                alert.setIcon(R.drawable.alert_icon);
                alert.show();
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

        // 20 s timeout and no retries, so a payment is never asked twice.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        ApiHelper.getRequestQueue(getContext()).add(jsObjRequest);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PAYMENT_REQUEST_CODE) {
            // Both web activities set RESULT_OK only on the gateway's success address; a failure
            // callback or leaving the page gives RESULT_CANCELED.
            Bundle bundle = new Bundle();
            bundle.putString("payment_result", resultCode == Activity.RESULT_OK ? "success" : "fail");
            PaymentResultActivity paymentResult = new PaymentResultActivity();
            paymentResult.setArguments(bundle);

            // The result replaces this screen, so Back from it goes to the amount, not to this spinner.
            getFragmentManager().popBackStack();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            ft.replace(R.id.content_fragment, paymentResult).addToBackStack(null);
            ft.commit();
        }
    }
}
