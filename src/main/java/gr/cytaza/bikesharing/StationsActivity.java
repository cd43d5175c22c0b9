/*
 * Shows the list of bike stations. onCreateView warns when there is no connection, then calls
 * getStations either way. getStations POSTs to the station-info endpoint and, if the reply's count
 * is not "0", stores the whole reply under the "StationsTable" preference. showStations then
 * parses that preference into the stations list, attaches a StationsAdapter and removes the
 * preference. The preference is only a handoff between the two methods, so showStations depends on
 * getStations having written it first.
 */
package gr.cytaza.bikesharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StationsActivity extends MyFragment {

    JSONObject stations_json;
    /**
     * Cleared and refilled by each showStations call; the adapter is given this same list.
     */
    List<Stations> stations = new ArrayList<Stations>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());
        Omni.setupContext(getActivity());

        final View result = inflater.inflate(R.layout.activity_stations, container, false);

        // The warning's OK button opens the map. The station request below still runs whether or
        // not this dialog appears.
        if (!isNetworkAvailable()) { //CHECK INTERNET CONNECTION
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTrans = fragmentManager.beginTransaction();
                    fragmentTrans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTrans.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                    fragmentTrans.commit();
                }
            });
            AlertDialog alert = builder.create();
            alert.setTitle(getResources().getString(R.string.code_connection_error));
            alert.setMessage(getResources().getString(R.string.code_need_internet_to_see_stations));
            alert.setIcon(R.drawable.alert_icon);
            alert.show();
        }

        getStations(result);

        return result;
    }

    public void getStations(View v) {

        final View result = v;
        final ProgressDialog pd = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/station/info/get_station_info";
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) { //SUCCESS
                pd.dismiss();
                // The progress dialog is dismissed before this check, so it closes even when the
                // reply arrives after the fragment is detached. Returning here also skips
                // showStations, which needs a context and the view.
                if (!isAdded()) return; // the user has left this screen
                try {
                    // When count is "0" the preference is left unwritten, so showStations finds
                    // only its "0" default.
                    if (!response.getString("count").toString().equals("0")) {
                        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor prefsEditor = mPrefs.edit();
                        prefsEditor.putString("StationsTable", response.toString());
                        prefsEditor.apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
				// Runs after every reply that gets past the isAdded check, including a count of
				// "0" or a failed parse. In those cases showStations fails to parse and no adapter
				// is set.
				showStations(result);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) { //ERROR
                // On a network or HTTP error only the progress dialog closes; showStations is not
                // called, so no list is shown.
                pd.dismiss();
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };

        // 20000 ms timeout and 0 retries: the request is sent once.
        req.setRetryPolicy(new DefaultRetryPolicy(10 * 2000, 0, 1f));
        ApiHelper.getRequestQueue(getContext()).add(req);
    }

    public void showStations(View result) {

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The default "0" is not a JSON object, so parsing it throws. The catch then skips setting
        // the adapter.
        String stations_table = mPrefs.getString("StationsTable", "0");

        try {
            stations_json = new JSONObject(stations_table);
            Iterator<String> keys = stations_json.getJSONObject("stations").keys();
            // Cleared before filling, so a second call does not duplicate stations.
            stations.clear();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each key under "stations" maps to one station object; if a value is not an
                // object, the exception stops the loop and the adapter is not set.
                JSONObject station = stations_json.getJSONObject("stations").getJSONObject(key);

                // optString returns "" for a missing field, so a station without some fields is
                // still listed, with empty text.
                String station_id = station.optString("station_id");
                String station_label = station.optString("station_label");
                String available_bikes = station.optString("available_bikes");
                String lat = station.optString("lat");
                String lng = station.optString("lng");

                Stations thestation = new Stations(station_id, station_label, available_bikes, lat, lng);
                stations.add(thestation);
            }

            ListView StationsList = (ListView) result.findViewById(R.id.stations_list);
            StationsList.setAdapter(new StationsAdapter(stations, StationsActivity.this));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The stored table is removed after every attempt, successful or not; commit writes it out
        // before returning, so a later visit cannot show stale stations.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.remove("StationsTable");
        prefsEditor.commit();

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
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
