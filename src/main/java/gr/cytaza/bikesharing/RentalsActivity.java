/*
 * Lists a biker's finished rentals. When the view is created it warns if there is no connection,
 * reads the biker id from default preferences and posts it to the rental endpoint with Basic auth.
 * A successful, non-empty response is saved in preferences under RentalsTable. showRentals then
 * reads that table back, builds Rentals entries for those with an end date and end station, hands
 * them to RentalsAdapter and deletes the stored table. The rentals field is emptied and refilled
 * on each pass, and the adapter shares that same list.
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
import android.widget.ListView;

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

import org.json.JSONException;
import org.json.JSONObject;

public class RentalsActivity extends MyFragment {

    /**
     * Holds the last parsed table; only showRentals writes it.
     */
    JSONObject rentals_json;
    /**
     * Shared by reference with the adapter built in showRentals, which clears it before refilling.
     */
    List<Rentals> rentals = new ArrayList<Rentals>();

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle){

        // Set up first, before getRentals below uses ApiHelper for the credentials and the request
        // queue.
        ApiHelper.setupContext(this.getActivity());
        Omni.setupContext(this.getActivity());

        View view = layoutInflater.inflate(R.layout.activity_rentals , viewGroup , false);

        //NO INTERNET MESSAGE
        if (!isNetworkAvailable()) {
            // The dialog does not stop the flow, because getRentals below still runs. Pressing OK
            // swaps this screen for UserActivity on the back stack, so Back returns here.
            AlertDialog.Builder noInternetDialog = new AlertDialog . Builder ( getActivity () );
            noInternetDialog . setPositiveButton(getResources().getString( R.string.code_ok) , new DialogInterface . OnClickListener () {
                @Override
                public void onClick(DialogInterface dialog , int id){
                    dialog.dismiss();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    ft.replace(R.id.content_fragment, new UserActivity()).addToBackStack(null);
                    ft.commit();

                }
            });
            AlertDialog dialog = noInternetDialog.create();
            dialog.setTitle(getResources().getString( R.string.code_connection_error));
            dialog.setMessage(getResources().getString( R.string.code_need_internet_to_see_rentals));
            dialog.setIcon(R.drawable.alert_icon);
            dialog.show();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Falls back to "0" when no user id has been saved, and that value is then sent as
        // biker_id.
        String biker_id = preferences.getString("UserID", "0");

        getRentals(view , biker_id);

        return view;
    }

    /**
     * Posts {"biker_id": id} to api_url plus /api/rental. On success it passes the response to
     * showRentals through the RentalsTable preference. The progress dialog stays up until one of
     * the two listeners runs.
     */
    public void getRentals (final View rootView , final String biker_id){
        final ProgressDialog loading = ProgressDialog . show ( getContext() , getResources().getString( R.string.code_loading) , getResources().getString( R.string.code_please_wait) );
        String url = SecurePreferences.getStringValue(getContext() , "api_url" , "") + "/api/rental" ;


        JSONObject obj = new JSONObject();
        try{
            obj.put("biker_id" , biker_id);
        }catch (JSONException e){
            e.printStackTrace();
        }

        final JsonObjectRequest jsObjRequest = new JsonObjectRequest ( Request.Method.POST , url , obj , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse( JSONObject response ) {
                // Dismissed before the isAdded check, so the dialog closes even when the fragment
                // is already gone.
                loading.dismiss();
                if (!isAdded()) return; // the user has left this screen
                try {
                    // A count of "0" stores nothing, so showRentals finds no table and sets no
                    // adapter. apply updates the in-memory preferences at once, so the read in
                    // showRentals sees the new value.
                    if(!response.getString("count").toString().equals("0")){
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                        editor.putString( "RentalsTable" , response.toString() );
                        editor.apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                showRentals(rootView);
            }
        } , new Response.ErrorListener (){
            @Override
            public void onErrorResponse( VolleyError error ){
                // On failure the dialog is closed and the error logged; no list is shown.
                loading.dismiss();
                error.printStackTrace();
            }
        }){
            @Override
            public Map<String , String> getHeaders () throws AuthFailureError {
                Map <String , String> headers = new HashMap<>();
                // Basic auth is the base64 of username:password. NO_WRAP keeps the value on one
                // line, since a header cannot hold a line break.
                String auth = "Basic " + Base64.encodeToString(( ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json" );
                headers.put("Authorization",auth);
                return headers ;
            }

        };

        // A 20 s timeout and no retries; the backoff multiplier of 1 has no effect when there are
        // zero retries.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000 , 0 , 1 ));
        ApiHelper . getRequestQueue ( getContext()).add( jsObjRequest );

    }

    /**
     * Reads the stored table rather than a response object, so it shows only what getRentals has
     * just saved.
     */
    public void showRentals(final View rootView){
        SharedPreferences preferences = PreferenceManager . getDefaultSharedPreferences (getContext());
        // The default "0" is not a JSON object, so when nothing was stored the constructor throws.
        // The catch logs it and no adapter is set.
        String rentals_tbl = preferences.getString("RentalsTable" , "0");
        try {
            rentals_json = new JSONObject(rentals_tbl);
            rentals.clear();
            // The loop is bounded by count, not by the array length. If count exceeds the array,
            // getJSONObject throws and the whole list is dropped.
            for (int i = 0; i < Integer.parseInt(rentals_json.getString("count")) ; i++){

                String biker_id = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("biker_id");
                String start_date = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("start_date");
                String end_date = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("end_date");
                String start_station_name = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("start_station_name");
                String end_station_name = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("end_station_name");
                String duration = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("duration");
                String cost = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("cost");
                String id = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("id");
                String bike_label = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("bike_label");

                // Android's getString turns a JSON null into the text "null", so rentals with no
                // end date or no end station are skipped here.
                if(end_date==null || end_date.equals("null")){
                    continue;
                }
                if(end_station_name==null || end_station_name.equals("null")){
                    continue;
                }

                Rentals temp = new Rentals(biker_id , start_date , end_date , start_station_name , end_station_name , duration , cost , id , bike_label);

                rentals.add(temp);
            }

            RentalsAdapter adapter = new RentalsAdapter(rentals, this);
            final ListView listView = (ListView) rootView.findViewById(R.id.rentals_list);
            listView.setAdapter(adapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs whether or not parsing worked, so a later call never shows a leftover table. commit
        // writes the removal synchronously.
        SharedPreferences.Editor editor = preferences . edit ();
        editor.remove("RentalsTable");
        editor.commit();

    }

    /**
     * These lifecycle overrides only call through to MyFragment.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    /**
     * True only when there is an active network that reports itself connected.
     * getActiveNetworkInfo gives null when there is no default network.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
