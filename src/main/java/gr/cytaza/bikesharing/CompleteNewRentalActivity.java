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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
 * Screen for starting a rental, the unlock twin of CompleteRentalActivity. It looks for the bike's
 * lock by its Bluetooth tag and connects; MyFragment enables btn_dorental once connected. A tap
 * runs this chain: geofence check (stores the start StationID), key, unlock, wait for the lock to
 * report open, then completeNewRental.
 */
public class CompleteNewRentalActivity extends MyFragment {
    /**
     * Taken from the fragment arguments: the lock's MAC address.
     */
    public String BikeTag;
    ListView newDevicesList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //  Setup context for the Api helper class and the Omni utility
        ApiHelper.setupContext(getActivity());
        Omni.setupContext(getActivity());

        //  Ask for the GPS permissions ASAP
        getGPSPermissions();

        View rootView = inflater.inflate(R.layout.activity_completenewrental, container, false);

        //  Get the logo for this project
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String pWhiteLogo = sharedPref.getString("ProjectWhiteLogo", "");
        new DownloadImageTask((ImageView) rootView.findViewById(R.id.project_logo))
                .execute(SecurePreferences.getStringValue(getContext(), "api_url", "") + (pWhiteLogo.isEmpty() ? "/images/logo.png" : "/images/projects/" + pWhiteLogo));

        //  Set passed arguments to variables
        Bundle extras = this.getArguments();
        if (extras != null) {
            BikeTag = extras.getString("BikeTag", "");
            ((TextView) rootView.findViewById(R.id.bikelabel)).setText(extras.getString("BikeLabel", ""));
        }

        newDevicesList = rootView.findViewById(R.id.new_devices);
        loaderNew = rootView.findViewById(R.id.loadingNew);
        doRental = rootView.findViewById(R.id.btn_dorental);
        doRental.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doRental.setEnabled(false);
                isInGeofences();
            }
        });

        //  Ask for permissions ASAP
        getBTPermissions();

        //  Check if Bluetooth is enabled, if not offer to move back to the map
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    backToMap();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setTitle(getResources().getString(R.string.code_rental_fail));
            dialog.setMessage(getResources().getString(R.string.code_connect_to_bt));
            dialog.setIcon(R.drawable.alert_icon);
            dialog.show();
        }

        //  Setup the Bluetooth Adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        //  Check where the user is and update the location's variables
        checkLocation();

        return rootView;
    }

    /**
     * See if the biker is in a station geofence; if so store it as the rental's start station and
     * unlock the bike, otherwise ask the biker to move to the nearest station.
     */
    public void isInGeofences() {
        if (isNetworkAvailable()) {
            final ProgressDialog pd = ProgressDialog.show(getContext(),
                    getResources().getString(R.string.code_searching_station),
                    getResources().getString(R.string.code_please_wait));

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            String userLat = sharedPref.getString("latitude", "");
            String userLng = sharedPref.getString("longitude", "");

            String URL = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/position/in_geofence";
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("lat", userLat);
                jsonBody.put("lng", userLng);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    pd.dismiss();
                    try {
                        if (!response.getString("count").equals("0")) {
                            //  Store the station as the rental's start station
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                            editor.putString("StationID", response.getJSONObject("station").getString("id"));
                            editor.apply();

                            unlockTheBike();
                        } else {
                            showFailure(getResources().getString(R.string.code_move_to_station_to_rent));
                        }
                    } catch (JSONException e) {
                        showFailure(getResources().getString(R.string.code_connection_error));
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    pd.dismiss();
                    showFailure(getResources().getString(R.string.code_connection_error));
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
            showFailure(getResources().getString(R.string.code_error_network));
        }
    }

    /**
     * Ask for a fresh key, send unlock once it has arrived and poll until the lock reports open,
     * then register the rental.
     */
    public void unlockTheBike() {
        omni_key = 0;
        mLockState = false;
        clearQueue();
        sendCommand(Omni.key());

        final ProgressDialog pd = ProgressDialog.show(getContext(),
                getResources().getString(R.string.code_unlocking),
                getResources().getString(R.string.code_unlocking_wait));

        final Handler handler = new Handler();
        // [0] = ticks of 500 ms, [1] = 1 once unlock has been sent
        final int[] countTries = {0, 0};
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    pd.dismiss();
                    return;
                }
                countTries[0]++;

                if (mLockState) {
                    pd.dismiss();
                    completeNewRental();
                } else if (countTries[0] > 60) {
                    //  30 s without the lock opening
                    pd.dismiss();
                    showFailure(getResources().getString(R.string.code_unlock_failure));
                } else {
                    if (omni_key == 0) {
                        //  No key yet: ask again every 2.5 s
                        if (countTries[0] % 5 == 0) {
                            sendCommand(Omni.key());
                        }
                    } else if (countTries[1] == 0 || countTries[0] % 10 == 0) {
                        //  Unlock once the key is here, then again every 5 s
                        countTries[1] = 1;
                        sendCommand(Omni.unlock(omni_key));
                    } else if (countTries[0] % 5 == 0) {
                        //  The unlock result may be lost: ask for the status
                        sendCommand(Omni.status(omni_key));
                    }
                    handler.postDelayed(this, 500);
                }
            }
        }, 500);
    }

    void showFailure(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (connectedStatus) {
                    doRental.setEnabled(true);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setTitle(getResources().getString(R.string.code_rental_fail));
        dialog.setMessage(message);
        dialog.setIcon(R.drawable.alert_icon);
        dialog.show();
    }

    void backToMap() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        ft.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        //  Bind the lock service, listen to it and look for the bike's lock
        if (mService == null) {
            service_init();
        } else {
            //  Later resumes: only the status receiver was dropped by onPause
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(OmniStatusChangeReceiver, makeGattUpdateIntentFilter());
        }
        NoConnectionUpdateElements();
        if (BikeTag != null) {
            populateList(newDevicesList, BikeTag);
        }
    }

    @Override
    public void onPause() {
        stopScanning();
        //  Stop listening before disconnecting: the disconnect broadcast comes after this
        //  fragment may have left.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(OmniStatusChangeReceiver);
        if (mService != null) {
            mService.disconnect();
            mService.close();
        }
        super.onPause();
    }
}
