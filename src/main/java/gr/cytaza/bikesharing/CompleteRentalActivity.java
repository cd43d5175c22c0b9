/*
 * Ends a bike rental from a fragment screen. Two chained authenticated GET calls turn the rental
 * id into a bike; the bike's tag fills a device list and starts the inherited Bluetooth service. A
 * swipe then starts a second chain. isInGeofences stores a StationID in the default shared
 * preferences. SetLog reads that id back with UserID and BikeID to post a log entry, and only a
 * successful log reply leads to lockTheBike, which requests a key and polls the inherited
 * mLockStateFree flag every 500 ms until it can call completeRental. Each server call runs only
 * when isNetworkAvailable is true, waits up to 20 seconds with no retry, and several failure
 * dialogs send the user back to MapActivity.
 */
package gr.cytaza.bikesharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ebanx.swipebtn.OnStateChangeListener;
import com.ebanx.swipebtn.SwipeButton;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that finishes a rental. It works through members it inherits from MyFragment, such as
 * mService, mBtAdapter, mLockStateFree, omni_key, sendCommand and populateList, and the steps
 * below share their state.
 */
public class CompleteRentalActivity
        extends MyFragment {
    /**
     * Bike tag from the server's bike record. It is null until the getBikeTAG reply arrives, which
     * is why onResume checks it before rebuilding the device list.
     */
    public String BikeTag;
    /**
     * Label shown in the header. It comes from the fragment arguments, becomes "0" when the
     * arguments lack that key, and stays null when there are no arguments at all.
     */
    public String BikeLabel;

    /**
     * Inflate and return the layout view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //  Setup context for the Api helper class
        ApiHelper.setupContext(getActivity());

        //  Setup context for the Omni utility
        Omni.setupContext(getActivity());

        //  Ask for the GPS permissions ASAP
        getGPSPermissions();

        //  Prepare the view
        View rootView = inflater.inflate(R.layout.activity_completerental, container, false);

        //  Get preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        //  Get the logo for this project
        String pWhiteLogo = sharedPref.getString("ProjectWhiteLogo", "");
        // getString returns the "" default rather than null when the key is absent.
        if (pWhiteLogo == null || pWhiteLogo.isEmpty()) {
            // No project logo name is stored, so the generic logo is fetched from the API host at
            // api_url + "/images/logo.png".
            new DownloadImageTask((ImageView) rootView.findViewById(R.id.project_logo))
                    .execute(SecurePreferences.getStringValue(getContext(), "api_url", "") + "/images/logo.png");
        } else {
            // A stored name such as "bikes.png" gives api_url + "/images/projects/bikes.png".
            new DownloadImageTask((ImageView) rootView.findViewById(R.id.project_logo))
                    .execute(SecurePreferences.getStringValue(getContext(), "api_url", "") + "/images/projects/" + pWhiteLogo);
        }

        //  Set passed arguments to variables
        Bundle extras = this.getArguments();
        // Without arguments the id stays empty and the rental URL built in findTheBike ends in
        // "/api/rental/".
        String theRentalID = "";
        if (extras != null) {
            // A missing key falls back to "0", so findTheBike then requests rental 0.
            theRentalID = extras.getString("rentalID", "0");
            BikeLabel = extras.getString("BikeLabel", "0");
        }

        //  Set the textviews text
        ((TextView) (rootView.findViewById(R.id.bikelabel))).setText(BikeLabel);

        //  Ask for permissions ASAP
        getBTPermissions();

        //  Check if Bluetooth is enabled, if not offer to move back to the map
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // Bluetooth is off. The dialog's only button returns to the map, but the rest of
            // onCreateView still runs, so the rental lookup below starts anyway.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();

                    // Replacing content_fragment with a new MapActivity and adding the transaction
                    // to the back stack lets Back return to this screen.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    ft.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                    ft.commit();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setTitle(getResources().getString(R.string.code_complete_rental_fail));
            dialog.setMessage(getResources().getString(R.string.code_connect_to_bt));
            dialog.setIcon(R.drawable.alert_icon);
            dialog.show();
        }

        /**
         * Setup the Bluetooth Adapter
         */
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        /**
         * Find the Bike to complete the rental
         */
        findTheBike(theRentalID, rootView);

        /**
         * Check where the user is and update the location's variables
         */
        checkLocation();

        //  Return to MapView
        Button pbBtn = rootView.findViewById(R.id.btn_backtorentals);
        // Plain navigation back to the map. Lock polling started by lockTheBike stops by itself
        // once this fragment is no longer added.
        pbBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                ft.commit();
            }
        });

        //  Swiping starts the complete rental procedure with the geofence check
        SwipeButton SBtn = rootView.findViewById(R.id.swipe_btn);
        // Only the change to the active state starts the chain. Returning to inactive does
        // nothing.
        SBtn.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                if (active == true) {
                    isInGeofences();
                }
            }
        });
        // The swipe starts disabled, so isInGeofences cannot run until the button is enabled. This
        // class never calls setEnabled(true).
        SBtn.setEnabled(false);

        return rootView;
    }

    /**
     * See if the biker is in a station geofence
     * if true -> store the station id in shared preferences
     * and start the bike locking procedure
     */
    public void isInGeofences() {
        //  See if the smartphone is connected to the internet
        if (isNetworkAvailable()) {

            //  Prepare the progress dialog
            final ProgressDialog pd = ProgressDialog.show(getContext(),
                    getResources().getString(R.string.code_searching_station),
                    getResources().getString(R.string.code_please_wait));

            //  Get Biker location
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The position comes from the latitude and longitude preference strings, not from a
            // fresh fix. If they were never stored, they are sent as empty strings. Without
            // network this method returns without any feedback to the user.
            String userLat = sharedPref.getString("latitude", "");
            String userLng = sharedPref.getString("longitude", "");

            //  Prepare URL
            String URL = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/position/in_geofence";
            // The body looks like {"lat":"35.1","lng":"33.3"}. The values stay strings rather than
            // JSON numbers.
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("lat", userLat.toString());
                jsonBody.put("lng", userLng.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //  Prepare the request
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    //  Hide the progress dialog
                    pd.dismiss();

                    //  Parsing the fetched Json String to JSON Object
                    try {
                        // The server's count is compared as a string, so any value other than "0"
                        // means the user is inside a station. A missing "count" or "station" key
                        // throws JSONException, which is only printed; the spinner is already gone
                        // and no dialog appears.
                        if (!response.getString("count").toString().equals("0")) {
                            //  Store the nearest station in shared pref
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                            // The station id goes into preferences rather than being passed as an
                            // argument, because SetLog reads it back from there.
                            editor.putString("StationID", response.getJSONObject("station").getString("id").toString());
                            // apply() updates the in-memory preferences at once and writes to disk
                            // later, so the SetLog call right after still reads the new StationID.
                            editor.apply();

                            //  Set some logs
                            SetLog();
                        } else {
                            // Outside every geofence, the user can only go back to the map.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    ft.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                                    ft.commit();
                                }
                            });

                            AlertDialog dialog = builder.create();
                            dialog.setTitle(getResources().getString(R.string.code_complete_rental_fail));
                            dialog.setMessage(getResources().getString(R.string.code_move_to_nearest_sation));
                            dialog.setIcon(R.drawable.alert_icon);
                            dialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    //  Hide the progress dialog
                    pd.dismiss();
                    // On a failed or timed-out request, this dialog shows the coordinates that
                    // were sent, for example "35.1 / 33.3". It closes itself after 3 seconds and
                    // stays on this screen, unlike the zero-count case.
                    final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                    //  Get Biker location
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                    String userLat = sharedPref.getString("latitude", "");
                    String userLng = sharedPref.getString("longitude", "");

                    dialog.setTitle(getResources().getString(R.string.code_complete_rental_fail));
                    dialog.setMessage(userLat.toString() + " / " + userLng.toString());
                    dialog.setIcon(R.drawable.alert_icon);
                    dialog.show();
                    //  Set timer to close that dialog
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 3000);
                    error.printStackTrace();
                }
            }) {
                // Basic auth is built for each request from ApiHelper's credentials. NO_WRAP keeps
                // the Base64 text on one line, which a header value needs. For example, user "a"
                // and password "b" give "Basic YTpi".
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                    String auth = "Basic "
                            + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };
            // 20-second timeout with zero retries, so a timed-out request goes straight to the
            // error listener and is not resent.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Requests go through ApiHelper's shared queue. Volley delivers both listeners on the
            // main thread, which lets them touch dialogs and fragment transactions directly.
            ApiHelper.getRequestQueue(getContext()).add(jsonObjectRequest);
        }
    }

    /**
     * Set a log that a user has initiate the Complete Rental Procedure
     */
    public void SetLog() {
        //  See if the smartphone is connected to the internet
        if (isNetworkAvailable()) {
            //  Get some data from shared preferences
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            // StationID was just written by isInGeofences. UserID and BikeID are only read in this
            // class. Any missing one is sent as an empty string.
            String stationID = sharedPref.getString("StationID", "");
            String userID = sharedPref.getString("UserID", "");
            String bikeID = sharedPref.getString("BikeID", "");

            //  Prepare URL
            String URL = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/log/add";
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("station_id", stationID.toString());
                jsonBody.put("biker_id", userID.toString());
                jsonBody.put("bike_id", bikeID.toString());
                jsonBody.put("message", "Complete Rental Procedure Started (via app)");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //  Prepare the request
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    //  Parsing the fetched Json String to JSON Object
                    try {
                        // The log reply is read like the geofence reply: any count other than "0"
                        // is success. Only then does lockTheBike start the Bluetooth steps, so a
                        // failed log write blocks locking.
                        if (!response.getString("count").toString().equals("0")) {
                            //  Start locking the bike
                            lockTheBike();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    ft.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                                    ft.commit();
                                }
                            });

                            AlertDialog dialog = builder.create();
                            dialog.setTitle(getResources().getString(R.string.code_complete_rental_fail));
                            dialog.setMessage(getResources().getString(R.string.code_connect_to_bt_network));
                            dialog.setIcon(R.drawable.alert_icon);
                            // The dialog cannot be dismissed with Back or an outside tap. The user
                            // must press OK, which always goes to the map.
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                // A network or server error is handled like a zero count, with the same message
                // and the same forced return to the map.
                @Override
                public void onErrorResponse(VolleyError error) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            ft.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                            ft.commit();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.setTitle(getResources().getString(R.string.code_complete_rental_fail));
                    dialog.setMessage(getResources().getString(R.string.code_connect_to_bt_network));
                    dialog.setIcon(R.drawable.alert_icon);
                    dialog.setCancelable(false);
                    dialog.show();

                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                    String auth = "Basic "
                            + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            ApiHelper.getRequestQueue(getContext()).add(jsonObjectRequest);
        } else {
            // When offline, this step tells the user and returns to the map, while isInGeofences
            // simply does nothing.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    ft.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                    ft.commit();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setTitle(getResources().getString(R.string.code_complete_rental_fail));
            dialog.setMessage(getResources().getString(R.string.code_connect_to_bt_network));
            dialog.setIcon(R.drawable.alert_icon);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * After 1ms, clear the queue and get a 'get key'
     * command so the bike can start locking
     */
    public void getTheKey() {
        // Posted on the calling thread's looper with a 1 ms delay, so it runs after the current
        // callback returns. lockTheBike's first poll, due at 500 ms on the same looper, therefore
        // comes after the key command has been sent.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //  Clear old queue
                clearQueue();

                //  Get a 'get key' command
                byte[] buffer = Omni.key();

                //  Send the command
                sendCommand(buffer);

            }
        }, 1);
    }

    /**
     *  Lock the bike
     */
    public void lockTheBike() {
        //  Get arguments passed
        Bundle extras = this.getArguments();
        // The rental id is read again from the arguments, with the same "0" fallback as
        // onCreateView, because it is not kept in a field.
        String theRentalID = "";
        if (extras != null) {
            theRentalID = extras.getString("rentalID", "0");
        }

        //  Get cryptographic key FIRST !!!!
        getTheKey();

        //  Prepare a progress dialog to show to the user as a feedback notification
        final ProgressDialog pd = ProgressDialog.show(getContext(),
                getResources().getString(R.string.code_locking),
                getResources().getString(R.string.code_close_the_lock));

        // countTries is a one-element array so the anonymous Runnable, which can only capture
        // final locals, can still change the counter between ticks.
        final Handler handler = new Handler();
        final String theID = theRentalID;
        final int[] countTries = {0};
        // The first check runs 500 ms after the key request was queued. Each later tick is posted
        // by the Runnable itself.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return; // the user has left this screen: stop polling
                //  Increase counter
                countTries[0]++;

                // Once the lock reports free, completeRental runs and the progress dialog closes.
                if (mLockStateFree) {
                    //  Complete Rental
                    completeRental(theID);
                    // No further post is made after this branch, so polling ends here. The dialog
                    // closes once completeRental has been called.
                    pd.dismiss();
                } else {
                    // While the lock is not yet free, a status command goes out on tries 5 and 10,
                    // and the counter wraps at 15. With 500 ms ticks, that is a status at 2.5 s
                    // and 5 s into every 7.5 s cycle. Polling goes on until mLockStateFree
                    // becomes true or the user leaves the screen.
                    if (countTries[0] == 5 || countTries[0] == 10) {
                        //  Try to send a status signal
                        byte[] buffer = Omni.status(omni_key);
                        // The status command is built from the inherited omni_key, which this
                        // class reads but never sets.
                        sendCommand(buffer);
                    }

                    //  Reset to 0
                    if (countTries[0] == 15)
                        countTries[0] = 0;

                    // There is no try limit. countTries wraps rather than ending the loop, so the
                    // progress dialog stays up until the lock reports free.
                    handler.postDelayed(this, 500);
                }
            }
        }, 500);
    }

    /**
     * Find the bike related with the passed ID
     *
     * @param theRentalID
     */
    public void findTheBike(String theRentalID, View rootView) {
        //  See if the smartphone is connected to the internet
        if (isNetworkAvailable()) {

            //  Prepare the progress dialog
            final ProgressDialog pd = ProgressDialog.show(getContext(),
                    getResources().getString(R.string.code_searching_bike),
                    getResources().getString(R.string.code_please_wait));

            //  Prepare the request
            String rentalURL = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/rental/" + theRentalID;
            // First call of the lookup chain. Rental "42" gives api_url + "/api/rental/42".
            // Without network nothing is requested and the device list stays empty.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(JsonObjectRequest.Method.GET, rentalURL, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    //  Hide the progress dialog
                    pd.dismiss();

                    //  Parsing the fetched Json String to JSON Object
                    try {
                        // Only the first element of "rentals" is used. An id of "0" stops the
                        // chain silently. An empty array or a missing key throws JSONException,
                        // which is only printed.
                        if (!response.getJSONArray("rentals").getJSONObject(0).getString("id").toString().equals("0")) {
                            //  Get bike's TAG
                            String bikeID = response.getJSONArray("rentals").getJSONObject(0).getString("bike_id").toString();
                            // rootView is passed along so the bike lookup can fill the list in
                            // this same view once its own reply arrives.
                            getBikeTAG(bikeID, rootView);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    //  Hide the progress dialog
                    pd.dismiss();

                    // On error a network message shows for 3 seconds, and BikeTag stays null, so
                    // the device list is not filled.
                    final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();

                    dialog.setTitle(getResources().getString(R.string.code_bike_find_failure));
                    dialog.setMessage(getResources().getString(R.string.code_error_network));
                    dialog.setIcon(R.drawable.alert_icon);
                    dialog.show();
                    //  Set timer to close that dialog
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 3000);

                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                    String auth = "Basic "
                            + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };
            // Same 20-second, no-retry policy as the other calls.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            ApiHelper.getRequestQueue(getContext()).add(jsonObjectRequest);
        }
    }

    /**
     * Get Bike's TAG that is needed to scan for Bluetooth
     *
     * @param theBikeID
     */
    public void getBikeTAG(String theBikeID, View rootView) {
        //  See if the smartphone is connected to the internet
        if (isNetworkAvailable()) {

            //  Prepare the progress dialog
            final ProgressDialog pd = ProgressDialog.show(getContext(),
                    getResources().getString(R.string.code_searching_bike),
                    getResources().getString(R.string.code_please_wait));

            //  Prepare the request
            String bikeURL = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/bike/" + theBikeID;
            // Second call of the chain. Bike "7" gives api_url + "/api/bike/7".
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(JsonObjectRequest.Method.GET, bikeURL, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    //  Hide the progress dialog
                    pd.dismiss();

                    //  Parsing the fetched Json String to JSON Object
                    try {
                        // Same rule as the rental reply: first element only, an id of "0" stops
                        // silently, and parse errors are only printed.
                        if (!response.getJSONArray("bikes").getJSONObject(0).getString("id").toString().equals("0")) {
                            //  Get bike's TAG
                            BikeTag = response.getJSONArray("bikes").getJSONObject(0).getString("tag").toString();
                            //  Populate list
                            ListView listView = rootView.findViewById(R.id.new_devices);
                            // The tag is stored in the field before the list is filled, so
                            // onResume can rebuild the list later from BikeTag. service_init then
                            // runs only when mService is null, so a second reply does not start
                            // another service.
                            populateList(listView, BikeTag);

                            //  Initialize all the BLE functionalities
                            if (mService == null)
                                service_init();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    //  Hide the progress dialog
                    pd.dismiss();

                    // Like the rental error, this message closes after 3 seconds and leaves the
                    // user here without a tag.
                    final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();

                    dialog.setTitle(getResources().getString(R.string.code_bike_find_failure));
                    dialog.setMessage(getResources().getString(R.string.code_error_network));
                    dialog.setIcon(R.drawable.alert_icon);
                    dialog.show();
                    //  Set timer to close that dialog
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 3000);

                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                    String auth = "Basic "
                            + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            ApiHelper.getRequestQueue(getContext()).add(jsonObjectRequest);
        }
    }

    /**
     * On the first resume BikeTag is still null because it arrives asynchronously, so getBikeTAG
     * fills the list instead. On later resumes the list is rebuilt here. getView() is used because
     * the root view is not kept in a field.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (BikeTag != null) {
            View rootView = getView();
            //  Populate list
            ListView listView = rootView.findViewById(R.id.new_devices);
            populateList(listView, BikeTag);
        }
    }

    /**
     * Bluetooth work stops at pause, so leaving the screen even briefly drops the connection.
     * onResume does not call service_init again.
     */
    @Override
    public void onPause() {
        stopScanning();

        if (mService != null) {
            mService.disconnect();
            mService.close();
        }

        super.onPause();
    }

    /**
     * Same teardown as onPause, repeated for this stage. mService is not set to null afterwards,
     * so disconnect and close are called again here.
     */
    @Override
    public void onStop() {
        stopScanning();
        if (mService != null) {
            mService.disconnect();
            mService.close();
        }

        super.onStop();
    }

    /**
     * Same teardown again. mService still holds the object closed at earlier stages, so the null
     * check does not skip these calls.
     */
    @Override
    public void onDestroy() {
        stopScanning();
        if (mService != null) {
            mService.disconnect();
            mService.close();
        }

        super.onDestroy();
    }

    /**
     * Teardown when the view goes away. It runs before onDestroy, which repeats it.
     */
    @Override
    public void onDestroyView() {
        stopScanning();
        if (mService != null) {
            mService.disconnect();
            mService.close();
        }

        super.onDestroyView();
    }

    /**
     * Only forwards to the superclass. Nothing is released here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
