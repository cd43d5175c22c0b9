package gr.cytaza.bikesharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter that shows one row per bike and, on tap, asks the server whether that bike can be
 * rented before moving to the rental screen.
 */
public class BikesAdapter extends BaseAdapter {

    private List<Bikes> bikes = new ArrayList<>();
    private NewRentalActivity activity;

    public BikesAdapter ( List<Bikes> b, NewRentalActivity a ){
        this.bikes = b;
        this.activity = a;
    }

    @Override
    public int getCount() {
        return bikes.size();
    }

    @Override
    public Object getItem ( int position ) {
        return bikes.get( position );
    }

    @Override
    public long getItemId ( int position ) {
        // The row position doubles as the item id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView ( int position, View convertView, ViewGroup parent ) {

        View result;
        result = LayoutInflater.from( parent.getContext() ).inflate( R.layout.bikes_adapter_item, parent, false );
        final Bikes item = bikes.get( position );

        final TextView bike_label = ( TextView ) result.findViewById( R.id.bike_label );
        bike_label.setText( item.getBikeLabel() );

        LinearLayout bike_frame = ( LinearLayout ) result.findViewById( R.id.bike_frame );
        bike_frame.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick ( View view ) {

                String tag = item.getBikeTAG();
                String label = item.getBikeLabel();
                String id = item.getBikeID();

                // The chosen bike's tag and id are saved before the server check, so they stay
                // saved even when the rental is refused.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( result.getContext() );

                SharedPreferences.Editor spe = sp.edit();
                spe.putString( "BikeTAG" , tag.toString() );
                spe.putString( "BikeID" , id.toString() );
                spe.apply();
                // Falls back to "0" when no UserID has been stored.
                String bikerID = sp.getString( "UserID", "0" );

                checkRentalAvailability( result, bikerID, id, tag, label );
            }
        });

        return result;
    }

    /**
     * Posts bike, biker and locale to the rental check endpoint; every outcome dismisses the
     * progress dialog and then either opens the rental fragment or shows a failure dialog that
     * returns to the map.
     */
    public void checkRentalAvailability ( final View row, String bikerID, String bike_id, final String bike_tag, final String bike_label ) {
        final ProgressDialog progressDialog = ProgressDialog.show( row.getContext(), row.getResources().getString( R.string.code_loading ), row.getResources().getString( R.string.code_please_wait ) );
        String BASE_URL = SecurePreferences.getStringValue( row.getContext(), "api_url", "" );
        String URL = BASE_URL + "/api/rental_check";
        // Only Greek is supported besides English
        String mylocale = Locale.getDefault().getLanguage();
        // Any language other than Greek is sent as "en"; for example, "de" becomes "en".
        if (!mylocale.equals("el")){ mylocale = "en"; }

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("bike_id", bike_id.toString() );
            jsonBody.put("biker_id", bikerID.toString() );
            jsonBody.put("locale", mylocale.toString());
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest( Request.Method.POST, URL, jsonBody, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse ( JSONObject response ) {
                progressDialog.dismiss();
                String count = null;
                try {
                    count = response.getString( "count" );
                    // Any count other than the exact string "0" counts as available, so "1" or "3"
                    // both proceed; a missing "count" field throws and lands in the catch below.
                    if ( !count.toString().equals( "0" ) ) {

                        // The cast requires the row's context to be an AppCompatActivity; the
                        // fragment goes into content_fragment and is added to the back stack.
                        FragmentManager fm = ( ( AppCompatActivity ) row.getContext() ).getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.setCustomAnimations( R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit );
                        CompleteNewRentalActivity newFragment = new CompleteNewRentalActivity();
                        Bundle args = new Bundle();
                        args.putString( "BikeTag", bike_tag );
                        args.putString( "BikeLabel", bike_label );
                        newFragment.setArguments( args );
                        ft.replace( R.id.content_fragment, newFragment ).addToBackStack( null );
                        ft.commit();

                    } else {

                        final AlertDialog rentDialog = new AlertDialog.Builder( row.getContext() ).create();
                        rentDialog.setTitle( row.getResources().getString( R.string.code_rental_fail ) );
                        // A missing "responseText" throws here and falls into the catch, which
                        // shows the generic connection error instead.
                        rentDialog.setMessage( response.getString( "responseText" ) );
                        rentDialog.setIcon( R.drawable.alert_icon );
                        rentDialog.show();
                        // The failure dialog stays up for 3000 ms, then the map fragment replaces
                        // the current one.
                        new Handler().postDelayed( new Runnable() {
                            public void run() {
                                rentDialog.dismiss();

                                FragmentManager fm = ( ( AppCompatActivity ) row.getContext() ).getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.setCustomAnimations( R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit );
                                ft.replace( R.id.content_fragment, new MapActivity() ).addToBackStack( null );
                                ft.commit();
                            }
                        }, 3000 );
                    }
                } catch (JSONException e) {
                    final AlertDialog rentDialog = new AlertDialog.Builder( row.getContext() ).create();
                    rentDialog.setTitle( row.getResources().getString( R.string.code_rental_fail ) );
                    rentDialog.setMessage( row.getResources().getString( R.string.code_connection_error ) );
                    rentDialog.setIcon( R.drawable.alert_icon );
                    rentDialog.show();
                    new Handler().postDelayed( new Runnable() {
                        public void run() {
                            rentDialog.dismiss();

                            FragmentManager fm = ( ( AppCompatActivity ) row.getContext() ).getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.setCustomAnimations( R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit );
                            ft.replace( R.id.content_fragment, new MapActivity() ).addToBackStack( null );
                            ft.commit();
                        }
                    }, 3000 );
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse ( VolleyError error ) {
                progressDialog.dismiss();
                final AlertDialog rentDialog = new AlertDialog.Builder( row.getContext() ).create();
                rentDialog.setTitle( row.getResources().getString( R.string.code_rental_fail ) );
                rentDialog.setMessage( row.getResources().getString( R.string.code_connection_error ) );
                rentDialog.setIcon( R.drawable.alert_icon );
                rentDialog.show();
                new Handler().postDelayed( new Runnable() {
                    public void run() {
                        rentDialog.dismiss();

                        FragmentManager fm = ( ( AppCompatActivity ) row.getContext() ).getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.setCustomAnimations( R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit );
                        ft.replace( R.id.content_fragment, new MapActivity() ).addToBackStack( null );
                        ft.commit();
                    }
                }, 3000 );
                error.printStackTrace();
            }
        }
        )
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                // NO_WRAP keeps the encoded credentials on one line, because a trailing newline
                // would break the header value.
                String base64EncodedCredentials = "Basic " + Base64.encodeToString( credentials.getBytes(), Base64.NO_WRAP );
                headers.put( "Content-Type", "application/json" );
                headers.put( "Authorization", base64EncodedCredentials );
                return headers;
            }
        };
        // A 20000 ms timeout with zero retries sends the POST only once; with no retries the
        // backoff multiplier has no effect.
        jsObjRequest.setRetryPolicy( new DefaultRetryPolicy( 20000,
                0,
                1.0f));
        // Sent through the app's one request queue.
        RequestQueue rq = ApiHelper.getRequestQueue( row.getContext() );
        rq.add( jsObjRequest );
    }
}
