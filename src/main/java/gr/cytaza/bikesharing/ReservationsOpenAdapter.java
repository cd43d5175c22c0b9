/*
 * Lists the user's open reservations, one row each, and lets the user cancel a reservation from
 * its row. getView builds every row and wires its cancel button to a Yes/No dialog. Only a Yes
 * answer calls cancelReservation with that row's view and reservation ID. cancelReservation sends
 * an authenticated GET through the app's request queue. A non-"0" count in the reply opens the map
 * screen; any other outcome shows a failure dialog that closes itself after 3 seconds.
 */
package gr.cytaza.bikesharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ReservationsOpenAdapter extends BaseAdapter {

    /**
     * Replaced in the constructor by the caller's list itself, not a copy, so getCount, getItem
     * and getView always read whatever that list holds at the time.
     */
    private List<Reservations> reservations = new ArrayList<>();
    private ReservationsOpenActivity activity;
    private int open = 0;

    public ReservationsOpenAdapter(List<Reservations> reservations, ReservationsOpenActivity activity) {
        this.reservations = reservations;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return reservations.size();
    }

    @Override
    public Object getItem(int position) {
        return reservations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is just the row position, so it does not follow a reservation if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final View result;
        // A new row is inflated on every call and convertView is not used, so no text, background
        // or listener from an earlier row carries over.
        result = LayoutInflater.from(parent.getContext()).inflate(R.layout.reservations_adapter_item, parent, false);
        // Captured as final so the click listener below can read this row's reservation ID when
        // the user confirms.
        final Reservations item = reservations.get(position);

        //<editor-fold desc="Setting Background Color">
        // Rows alternate by parity. Even positions (0, 2, 4) get the "_1" drawables and odd
        // positions get the "_2" drawables, for both the row body and its cancel strip.
        if (position % 2 == 0) {
            LinearLayout reservation = (LinearLayout) result.findViewById(R.id.reservation);
            reservation.setBackground(ContextCompat.getDrawable(result.getContext(), R.drawable.rental_1));

            LinearLayout cancel_reservation = (LinearLayout) result.findViewById(R.id.cancel_reservation);
            cancel_reservation.setBackground(ContextCompat.getDrawable(result.getContext(), R.drawable.rental_complete_1));
        } else {
            LinearLayout reservation = (LinearLayout) result.findViewById(R.id.reservation);
            reservation.setBackground(ContextCompat.getDrawable(result.getContext(), R.drawable.rental_2));

            LinearLayout cancel_reservation = (LinearLayout) result.findViewById(R.id.cancel_reservation);
            cancel_reservation.setBackground(ContextCompat.getDrawable(result.getContext(), R.drawable.rental_complete_2));
        }
        //</editor-fold>

        Button btn_cancel_reservation = (Button) result.findViewById(R.id.btn_cancel_reservation);
        btn_cancel_reservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built with setCancelable(false), so tapping outside it or pressing
                // Back does not close it; only Yes or No does.
                AlertDialog.Builder builder = new AlertDialog.Builder(result.getContext());
                builder.setCancelable(false).setPositiveButton(result.getResources().getString(R.string.code_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirmation dialog is closed before the request starts, so the
                        // progress dialog from cancelReservation is the only one showing while it
                        // runs.
                        dialog.dismiss();
                        cancelReservation(result, item.getID());
                    }
                }).setNegativeButton(result.getResources().getString(R.string.code_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.setTitle(result.getResources().getString(R.string.cancel_reservation));
                alert.setMessage(result.getResources().getString(R.string.sure_to_cancel_reservation));
                alert.setIcon(R.drawable.alert_icon);
                alert.show();
            }
        });

        TextView bike_label = (TextView) result.findViewById(R.id.bike_label);
        // The bike label is appended straight after the localized prefix, with no separator added
        // here.
        bike_label.setText(result.getResources().getString(R.string.code_bicycle) + item.getBikeLabel());
        TextView start_date = (TextView) result.findViewById(R.id.start_date);
        // Start and end are each shown as the date, one space, then the time.
        start_date.setText(item.getStartDate() + " " + item.getStartTime());
        TextView end_date = (TextView) result.findViewById(R.id.end_date);
        end_date.setText(item.getEndDate() + " " + item.getEndTime());

        return result;

    }

    /**
     * Builds the URL from the stored api_url plus the reservation ID. For example, ID "42" gives
     * api_url + "/api/reservation/cancel/42". A progress dialog stays up until one of the two
     * callbacks dismisses it.
     */
    public void cancelReservation(View result, String reserv_id) {
        final ProgressDialog pd = ProgressDialog.show(result.getContext(), result.getResources().getString(R.string.code_loading), result.getResources().getString(R.string.code_please_wait));
        String url = SecurePreferences.getStringValue(result.getContext(), "api_url", "") + "/api/reservation/cancel/"+reserv_id;
        // The callbacks use this view for its context, to show dialogs and read strings.
        final View mResult = result;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) { //SUCCESS
                // The progress dialog is dismissed first, so it closes whether the reply parses or
                // not.
                pd.dismiss();
                try {
                    // Any count other than the string "0" counts as a successful cancel. If
                    // "count" is missing, getString throws and control goes to the catch block
                    // below.
                    if (!response.getString("count").toString().equals("0")) {
                        // This cast requires the row's context to be an AppCompatActivity; the
                        // fragment swap needs its support fragment manager.
                        FragmentManager fragmentManager = ((AppCompatActivity) mResult.getContext()).getSupportFragmentManager();
                        FragmentTransaction fragmentTrans = fragmentManager.beginTransaction();
                        fragmentTrans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        // The map screen replaces the current content and the change is added to
                        // the back stack, so Back returns to the previous screen.
                        fragmentTrans.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                        fragmentTrans.commit();

                    } else {
                        final AlertDialog alert = new AlertDialog.Builder(mResult.getContext()).create();
                        alert.setTitle(mResult.getResources().getString(R.string.code_cancel_reservation_fail));
                        alert.setMessage(mResult.getResources().getString(R.string.code_cancel_reservation_fail_text));
                        alert.setIcon(R.drawable.alert_icon);
                        alert.show();
                        // The Handler is bound to the thread it is created on; Volley delivers
                        // responses on the main thread. The dialog therefore closes on the UI
                        // thread after 3000 ms.
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                alert.dismiss();
                            }
                        }, 3000);
                    }
                } catch (JSONException e) {
                    // An unreadable reply gets the same failure title as a refused cancel, but
                    // with the connection-error message.
                    final AlertDialog alert = new AlertDialog.Builder(mResult.getContext()).create();
                    alert.setTitle(mResult.getResources().getString(R.string.code_cancel_reservation_fail));
                    alert.setMessage(mResult.getResources().getString(R.string.code_connection_error));
                    alert.setIcon(R.drawable.alert_icon);
                    alert.show();
                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            alert.dismiss();
                        }
                    }, 3000);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) { //ERROR
                pd.dismiss();
                // A network or HTTP failure shows the same auto-closing dialog as an unreadable
                // reply.
                final AlertDialog alert = new AlertDialog.Builder(mResult.getContext()).create();
                alert.setTitle(mResult.getResources().getString(R.string.code_cancel_reservation_fail));
                alert.setMessage(mResult.getResources().getString(R.string.code_connection_error));
                alert.setIcon(R.drawable.alert_icon);
                alert.show();
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        alert.dismiss();
                    }
                }, 3000);
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                // The credentials are encoded as username:password in Base64. NO_WRAP keeps a line
                // break out of the header value.
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };
        // Timeout is 10 * 2000 = 20000 ms with 0 retries, so the cancel request is sent once.
        req.setRetryPolicy(new DefaultRetryPolicy(10 * 2000, 0, 1f));
        // Sent through the app's one request queue.
        ApiHelper.getRequestQueue(result.getContext()).add(req);
    }


}
