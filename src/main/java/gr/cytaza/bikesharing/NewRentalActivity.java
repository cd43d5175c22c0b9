/*
 * Shows the bikes the user can start a rental with. onCreateView warns when there is no connection
 * and then calls getBikes. getBikes POSTs to the bike endpoint with Basic credentials from
 * ApiHelper. On success, showBikes filters the answer into the bikes field and hands that list to
 * a BikesAdapter. A failed request only logs its error.
 */
package gr.cytaza.bikesharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that fetches the bikes and lists the ones that can be rented through BikesAdapter,
 * whose rows start the rental check.
 */
public class NewRentalActivity extends MyFragment {

    /**
     * Filled by showBikes and given to the adapter as the same list object. It is cleared before
     * each parse, so a second answer replaces the rows instead of adding to them.
     */
    List<Bikes> bikes = new ArrayList<Bikes>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());
        // Omni keeps the application context so its rolling seed can be stored in preferences.
        Omni.setupContext(getActivity());

        final View result = inflater.inflate(R.layout.activity_newrental, container, false);

        // The request below is sent whether or not this check passes; the alert only offers a way
        // back to the map.
        if (!isNetworkAvailable()) { //CHECK INTERNET CONNECTION
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTrans = fragmentManager.beginTransaction();
                    fragmentTrans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    // The map goes on the back stack, so Back from it returns to this list.
                    fragmentTrans.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                    fragmentTrans.commit();
                }
            });
            AlertDialog alert = builder.create();
            alert.setTitle(getResources().getString(R.string.code_connection_error));
            alert.setMessage(getResources().getString(R.string.code_need_internet_to_see_bikes));
            alert.setIcon(R.drawable.alert_icon);
            alert.show();
        }

        getBikes(result);

        return result;
    }

    /**
     * POSTs an empty body to "<api_url>/api/bike" and shows the answer.
     */
    public void getBikes(View v) {

        final View result = v;
        // Dismissed first in both listeners, so it closes whether the request succeeds or fails.
        final ProgressDialog pd = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/bike";
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) { //SUCCESS
                pd.dismiss();
                if (!isAdded()) return; // the user has left this screen
                showBikes(result, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) { //ERROR
                pd.dismiss();
                // No message is shown and showBikes is not called, so the list view gets no
                // adapter and stays blank.
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                // NO_WRAP keeps the Base64 value on one line, as an HTTP header value must be.
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };

        // A 20000 ms timeout, 0 retries and a backoff multiplier of 1, so each call sends the POST
        // once.
        req.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
        ApiHelper.getRequestQueue(getContext()).add(req);
    }

    /**
     * Lists the bikes the map would show as rentable: status "1", or reserved by this user.
     */
    public void showBikes(View result, JSONObject response) {
        // The stored user ID defaults to "0" and is compared as a string with
        // reserved_by_biker_id.
        String UserID = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserID", "0");
        bikes.clear();
        try {
            JSONArray bikes_json = response.optJSONArray("bikes");
            // A response without a "bikes" array skips the loop, leaving an empty list so the
            // empty view appears.
            for (int i = 0; bikes_json != null && i < bikes_json.length(); i++) {
                JSONObject bike = bikes_json.getJSONObject(i);
                // For example, a bike with status "1" is listed. A bike with status "2" is listed
                // only when its reserved_by_biker_id equals this user's ID, such as "42" for
                // UserID "42".
                if (bike.optString("status").equals("1") || bike.optString("reserved_by_biker_id").equals(UserID)) {
                    // getString throws when id, label or tag is missing. The catch below ends the
                    // loop there, but the bikes added before it are still shown.
                    bikes.add(new Bikes(bike.getString("id"), bike.getString("label"), bike.getString("tag")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ListView BikesList = (ListView) result.findViewById(R.id.bikes_list);
        BikesList.setEmptyView(result.findViewById(R.id.bikes_empty));
        BikesList.setAdapter(new BikesAdapter(bikes, NewRentalActivity.this));
    }
}
