/*
 * Lists a biker's rentals fetched with an end_station_id of "null", the one request field that
 * sets this screen apart from RentalsActivity. It follows the same path: a no-connection warning,
 * then a Basic-auth POST with the biker id. A non-empty response is saved under OpenRentalsTable.
 * showRentals then reads it back into Rentals entries for RentalsOpenAdapter and deletes the key.
 * Every returned entry is kept, with no filtering on end date or end station.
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

public class RentalsOpenActivity extends MyFragment {

    JSONObject rentals_json;
    /**
     * Shared by reference with the adapter and emptied before each refill in showRentals.
     */
    List<Rentals> rentals = new ArrayList<Rentals>();

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle){

        // Set up first, before getRentals below uses ApiHelper for the credentials and the request
        // queue.
        ApiHelper.setupContext(this.getActivity());
        Omni.setupContext(this.getActivity());

        // Reuses the RentalsActivity layout; showRentals looks up rentals_list in it.
        View view = layoutInflater.inflate(R.layout.activity_rentals , viewGroup , false);

        //NO INTERNET MESSAGE
        if (!isNetworkAvailable()) {
            // The warning does not stop the flow, because getRentals below still runs. Pressing OK
            // replaces this screen with UserActivity on the back stack.
            AlertDialog . Builder noInternetDialog = new AlertDialog . Builder ( getActivity () );
            noInternetDialog . setPositiveButton(getResources().getString( R.string.code_ok) , new DialogInterface . OnClickListener () {
                @Override
                public void onClick(DialogInterface dialog , int id){
                    dialog.dismiss();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    ft.replace(R.id.content_fragment, new UserActivity()).addToBackStack(null);
                    ft.commit() ;

                }
            });
            AlertDialog dialog = noInternetDialog . create ();
            dialog . setTitle(getResources().getString( R.string.code_connection_error));
            dialog . setMessage(getResources().getString( R.string.code_need_internet_to_see_rentals));
            dialog.setIcon(R.drawable.alert_icon);
            dialog.show();
        }

        Context context = getContext();
        SharedPreferences preferences = PreferenceManager . getDefaultSharedPreferences ( context);

        // Falls back to "0" when no user id is saved, and that value is then sent as biker_id.
        String biker_id = preferences.getString("UserID", "0");

        getRentals(view , biker_id);

        return view;
    }

    /**
     * Posts the biker id and end_station_id to api_url plus /api/rental. On success the response
     * reaches showRentals through the OpenRentalsTable preference. The progress dialog stays up
     * until one of the two listeners runs.
     */
    public void getRentals (final View rootView , final String biker_id){
        final ProgressDialog loading = ProgressDialog . show ( getContext() , getResources().getString( R.string.code_loading) , getResources().getString( R.string.code_please_wait) );
        String url = SecurePreferences.getStringValue(getContext() , "api_url" , "") + "/api/rental" ;

        JSONObject obj = new JSONObject();
        try{
            obj.put("biker_id" , biker_id);
            // The string "null" is sent, not a JSON null.
            obj.put("end_station_id" , "null");
        }catch (JSONException e){
            e.printStackTrace();
        }

        final JsonObjectRequest jsObjRequest = new JsonObjectRequest ( Request.Method.POST , url , obj , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse( JSONObject response ) {
                // Dismissed before the isAdded check, so the dialog closes even if the fragment
                // has been removed.
                loading.dismiss();
                if (!isAdded()) return; // the user has left this screen
                try {
                    // A count of "0" saves nothing, and showRentals then has no table to show.
                    // apply changes the in-memory preferences at once, so the immediate read back
                    // sees it.
                    if(!response.getString("count").toString().equals("0")){
                        SharedPreferences.Editor editor = PreferenceManager . getDefaultSharedPreferences ( getContext() ). edit ();
                        // This key is separate from RentalsTable, so this screen and
                        // RentalsActivity never read each other's table.
                        editor.putString( "OpenRentalsTable" , response.toString() );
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
                // On failure only the dialog is closed and the error logged; the list is left
                // without an adapter.
                loading.dismiss();
                error.printStackTrace();
            }
        }){
            @Override
            public Map<String, String> getHeaders () throws AuthFailureError {
                Map <String , String> headers = new HashMap <String, String >();
                // The header value is the base64 of username:password. NO_WRAP stops the encoder
                // from adding a trailing line break.
                String auth = "Basic " + Base64.encodeToString(( ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json" );
                headers.put("Authorization",auth);
                return headers ;
            }

        };

        // Waits up to 20 s with zero retries, so the multiplier of 1 is never applied.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000 , 0 , 1 ));
        // Sent through the app's one request queue.
        ApiHelper . getRequestQueue ( getContext()).add( jsObjRequest );

    }

    public void showRentals(final View rootView){
        SharedPreferences preferences = PreferenceManager . getDefaultSharedPreferences (getContext());
        // With nothing stored, the default "0" is not a JSON object. The constructor throws, the
        // catch logs it, and no adapter is set.
        String rentals_tbl = preferences.getString("OpenRentalsTable" , "0");

        try {
            rentals_json = new JSONObject(rentals_tbl);

            rentals.clear();

            // The count field, not the array length, bounds the loop. A count larger than the
            // array makes getJSONObject throw and drops the whole list.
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

                // A JSON null end date or end station arrives here as the text "null" and is
                // passed on unchanged.
                Rentals temp = new Rentals(biker_id , start_date , end_date , start_station_name , end_station_name , duration , cost , id , bike_label);

                rentals.add(temp);
            }

            final RentalsOpenAdapter adapter = new RentalsOpenAdapter(rentals, this);
            final ListView listView = (ListView) rootView.findViewById(R.id.rentals_list);
            listView.setAdapter(adapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The key is removed whether parsing succeeded or not, so a later call cannot show an
        // older table. commit writes the removal synchronously.
        SharedPreferences.Editor editor = preferences . edit ();
        editor.remove("OpenRentalsTable");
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
     * Reports true only for an active network that is connected. When there is no default network,
     * getActiveNetworkInfo returns null.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
