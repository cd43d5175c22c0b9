/*
 * Builds a damage report for one bike and sends it to the server. The bike number comes from a
 * "qr_bike" argument or is typed in. Eight part icons each toggle a highlight on a bike drawing
 * and a note field, and record their state as "0" or "1" in a pressed_* field. The send button
 * reads these fields and requires a bike number and at least one selected part. submitReport then
 * turns the selected parts into an HTML message and POSTs it as JSON with Basic authentication
 * through ApiHelper's request queue. The response handlers close the progress dialog, show an
 * alert that closes itself, and on success switch to MapActivity.
 */
package gr.cytaza.bikesharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pressed_* fields are the only state shared between the toggle listeners and submitReport.
 * The note EditTexts are members rather than locals because submitReport reads them long after
 * onCreateView has returned.
 */
public class ReportActivity extends MyFragment {
	
	/**
	 * Filled from qr_bike when a scanned value is present. The send button rejects it when its
	 * trimmed text is empty.
	 */
	EditText bike_number;
	/**
	 * One note field per part. submitReport includes a field's text only when that part's flag is
	 * "1" and the trimmed text is not blank.
	 */
	EditText report_area_text_seat;
	EditText report_area_text_lock;
	EditText report_area_text_body;
	EditText report_area_text_other;
	EditText report_area_text_tires;
	EditText report_area_text_brakes;
	EditText report_area_text_chain;
	EditText report_area_text_lights;

	/**
	 * "0" means no scanned code. It stays "0" when there are no arguments or no "qr_bike" key,
	 * because getString falls back to the given default.
	 */
	public String qr_bike = "0";

	/**
	 * Per-part toggle state kept as strings. The listeners write only "0" (off) and "1" (on). The
	 * send check tests all eight for "0", and submitReport tests each for "1". Every new instance
	 * starts with all parts off.
	 */
	public String pressed_seat = "0";
	public String pressed_lock = "0";
	public String pressed_body = "0";
	public String pressed_other = "0";

	public String pressed_tires = "0";
	public String pressed_brakes = "0";
	public String pressed_chain = "0";
	public String pressed_lights = "0";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Passes the hosting activity to ApiHelper and Omni before the view is built. submitReport
		// later asks ApiHelper for the email, the credentials and the request queue.
		ApiHelper.setupContext(getActivity());
		Omni.setupContext(getActivity());

		View view = inflater.inflate(R.layout.activity_report, container, false);

		Bundle args = this.getArguments();
		if (args != null) {
			qr_bike = args.getString("qr_bike", "0");
			if (qr_bike.equals("0")) {

			}
		}

		bike_number = (EditText) view.findViewById(R.id.bike_number);

		// Only a real scanned value overwrites the field. For example, arguments {qr_bike: "1234"}
		// put 1234 in bike_number, while "0" leaves the layout's own text.
		if (!qr_bike.equals("0")) {
			bike_number.setText(qr_bike);
		}

		

		ImageView scan_qr = (ImageView) view.findViewById(R.id.scan_qr);
		scan_qr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Replaces the content container with ReportQrScanActivity, using the same four
				// animations as the success path. The addToBackStack call means Back returns to
				// this report screen.
				FragmentTransaction trans = getFragmentManager().beginTransaction();
				trans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
				trans.replace(R.id.content_fragment, new ReportQrScanActivity()).addToBackStack(null);
				trans.commit();
			}
		});

		// Report areas selection
		final ImageView icon_seat = (ImageView) view.findViewById(R.id.icon_seat);
		final ImageView icon_lock = (ImageView) view.findViewById(R.id.icon_lock);
		final ImageView icon_body = (ImageView) view.findViewById(R.id.icon_body);
		final ImageView icon_other = (ImageView) view.findViewById(R.id.icon_other);

		final ImageView icon_tires = (ImageView) view.findViewById(R.id.icon_tires);
		final ImageView icon_brakes = (ImageView) view.findViewById(R.id.icon_brakes);
		final ImageView icon_chain = (ImageView) view.findViewById(R.id.icon_chain);
		final ImageView icon_lights = (ImageView) view.findViewById(R.id.icon_lights);

		// The bike_* images are per-part overlays on the bike drawing, and the report_area_*
		// layouts wrap the note fields. Each part's icon, overlay, note area and flag are changed
		// together in its listener, so they always agree.
		final ImageView bike_seat = (ImageView) view.findViewById(R.id.bike_seat);
		final ImageView bike_lock = (ImageView) view.findViewById(R.id.bike_lock);
		final ImageView bike_body = (ImageView) view.findViewById(R.id.bike_body);
		final ImageView bike_other = (ImageView) view.findViewById(R.id.bike_other);

		final ImageView bike_tires = (ImageView) view.findViewById(R.id.bike_tires);
		final ImageView bike_brakes = (ImageView) view.findViewById(R.id.bike_brakes);
		final ImageView bike_chain = (ImageView) view.findViewById(R.id.bike_chain);
		final ImageView bike_lights = (ImageView) view.findViewById(R.id.bike_lights);

		final LinearLayout report_area_seat = (LinearLayout) view.findViewById(R.id.report_area_seat);
		final LinearLayout report_area_lock = (LinearLayout) view.findViewById(R.id.report_area_lock);
		final LinearLayout report_area_body = (LinearLayout) view.findViewById(R.id.report_area_body);
		final LinearLayout report_area_other= (LinearLayout) view.findViewById(R.id.report_area_other);

		final LinearLayout report_area_tires= (LinearLayout) view.findViewById(R.id.report_area_tires);
		final LinearLayout report_area_brakes= (LinearLayout) view.findViewById(R.id.report_area_brakes);
		final LinearLayout report_area_chain= (LinearLayout) view.findViewById(R.id.report_area_chain);
		final LinearLayout report_area_lights= (LinearLayout) view.findViewById(R.id.report_area_lights);

		report_area_text_seat = (EditText) view.findViewById(R.id.report_area_text_seat);
		report_area_text_lock = (EditText) view.findViewById(R.id.report_area_text_lock);
		report_area_text_body = (EditText) view.findViewById(R.id.report_area_text_body);
		report_area_text_other = (EditText) view.findViewById(R.id.report_area_text_other);

		report_area_text_tires = (EditText) view.findViewById(R.id.report_area_text_tires);
		report_area_text_brakes = (EditText) view.findViewById(R.id.report_area_text_brakes);
		report_area_text_chain = (EditText) view.findViewById(R.id.report_area_text_chain);
		report_area_text_lights = (EditText) view.findViewById(R.id.report_area_text_lights);



		// Each tap flips the flag. From "0" it shows the overlay and the note area and swaps in
		// the active icon. From "1" it hides both with GONE, so they take no layout space, and
		// restores the plain icon. Hiding keeps any typed note; the note is left out of the
		// message only because submitReport checks the flag.
		icon_seat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pressed_seat.equals("0")) {
					pressed_seat = "1";
					bike_seat.setVisibility(View.VISIBLE);
					report_area_seat.setVisibility(View.VISIBLE);
					icon_seat.setImageResource(R.drawable.report_icon_seat_active);
				} else {
					pressed_seat = "0";
					bike_seat.setVisibility(View.GONE);
					report_area_seat.setVisibility(View.GONE);
					icon_seat.setImageResource(R.drawable.report_icon_seat);
				}
			}
		});

		icon_lock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pressed_lock.equals("0")) {
					pressed_lock = "1";
					bike_lock.setVisibility(View.VISIBLE);
					report_area_lock.setVisibility(View.VISIBLE);
					icon_lock.setImageResource(R.drawable.report_icon_lock_active);
				} else {
					pressed_lock = "0";
					bike_lock.setVisibility(View.GONE);
					report_area_lock.setVisibility(View.GONE);
					icon_lock.setImageResource(R.drawable.report_icon_lock);
				}
			}
		});

		icon_body.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pressed_body.equals("0")) {
					pressed_body = "1";
					bike_body.setVisibility(View.VISIBLE);
					report_area_body.setVisibility(View.VISIBLE);
					icon_body.setImageResource(R.drawable.report_icon_body_active);
				} else {
					pressed_body = "0";
					bike_body.setVisibility(View.GONE);
					report_area_body.setVisibility(View.GONE);
					icon_body.setImageResource(R.drawable.report_icon_body);
				}
			}
		});

		icon_other.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pressed_other.equals("0")) {
					pressed_other = "1";
					bike_other.setVisibility(View.VISIBLE);
					report_area_other.setVisibility(View.VISIBLE);
					icon_other.setImageResource(R.drawable.report_icon_other_active);
				} else {
					pressed_other = "0";
					bike_other.setVisibility(View.GONE);
					report_area_other.setVisibility(View.GONE);
					icon_other.setImageResource(R.drawable.report_icon_other);
				}
			}
		});




		// The second group of parts follows the same four-part toggle as the first group.
		icon_tires.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pressed_tires.equals("0")) {
					pressed_tires = "1";
					bike_tires.setVisibility(View.VISIBLE);
					report_area_tires.setVisibility(View.VISIBLE);
					icon_tires.setImageResource(R.drawable.report_icon_tires_active);
				} else {
					pressed_tires = "0";
					bike_tires.setVisibility(View.GONE);
					report_area_tires.setVisibility(View.GONE);
					icon_tires.setImageResource(R.drawable.report_icon_tires);
				}
			}
		});


		icon_brakes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pressed_brakes.equals("0")) {
					pressed_brakes = "1";
					bike_brakes.setVisibility(View.VISIBLE);
					report_area_brakes.setVisibility(View.VISIBLE);
					icon_brakes.setImageResource(R.drawable.report_icon_brakes_active);
				} else {
					pressed_brakes = "0";
					bike_brakes.setVisibility(View.GONE);
					report_area_brakes.setVisibility(View.GONE);
					icon_brakes.setImageResource(R.drawable.report_icon_brakes);
				}
			}
		});

		icon_chain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pressed_chain.equals("0")) {
					pressed_chain = "1";
					bike_chain.setVisibility(View.VISIBLE);
					report_area_chain.setVisibility(View.VISIBLE);
					icon_chain.setImageResource(R.drawable.report_icon_chain_active);
				} else {
					pressed_chain = "0";
					bike_chain.setVisibility(View.GONE);
					report_area_chain.setVisibility(View.GONE);
					icon_chain.setImageResource(R.drawable.report_icon_chain);
				}
			}
		});

		icon_lights.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pressed_lights.equals("0")) {
					pressed_lights = "1";
					bike_lights.setVisibility(View.VISIBLE);
					report_area_lights.setVisibility(View.VISIBLE);
					icon_lights.setImageResource(R.drawable.report_icon_lights_active);
				} else {
					pressed_lights = "0";
					bike_lights.setVisibility(View.GONE);
					report_area_lights.setVisibility(View.GONE);
					icon_lights.setImageResource(R.drawable.report_icon_lights);
				}
			}
		});




		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());


		// The validation order matters: a blank bike number is reported before a missing part
		// selection, and each failure returns before any request is built.
		Button btn_send_report = (Button) view.findViewById(R.id.btn_send_report);
		btn_send_report.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Check the bike number is not blank
				if (isEditTextEmpty(bike_number)) {
					// The alert has no buttons. A Handler created here on the main thread
					// dismisses it after 3000 ms, and the return stops the click from going on.
					final AlertDialog alert_dialog = new AlertDialog.Builder(getActivity()).create();
					alert_dialog.setTitle(getResources().getString(R.string.code_send_report_failure));
					alert_dialog.setMessage(getResources().getString(R.string.no_bike_number));
					alert_dialog.setIcon(R.drawable.alert_icon);
					alert_dialog.show();

					final Handler handler = new Handler();
					final Runnable runnable = new Runnable() {
						public void run() {
							alert_dialog.dismiss();
						}
					};
					handler.postDelayed(runnable, 3000);
					return;
				}

				// All eight flags at "0" means nothing was selected. The user gets a no-area alert
				// with the same 3-second auto-dismiss.
				if (pressed_seat.equals("0") && pressed_lock.equals("0") && pressed_body.equals("0") && pressed_other.equals("0") && pressed_tires.equals("0") && pressed_brakes.equals("0") && pressed_chain.equals("0") && pressed_lights.equals("0")) {
					final AlertDialog alert_dialog = new AlertDialog.Builder(getActivity()).create();
					alert_dialog.setTitle(getResources().getString(R.string.code_send_report_failure));
					alert_dialog.setMessage(getResources().getString(R.string.no_report_area_selected));
					alert_dialog.setIcon(R.drawable.alert_icon);
					alert_dialog.show();

					final Handler handler = new Handler();
					final Runnable runnable = new Runnable() {
						public void run() {
							alert_dialog.dismiss();
						}
					};
					handler.postDelayed(runnable, 3000);
					return;
				}

				// Both checks have passed, but submitReport still does nothing if no network is
				// connected.
				submitReport();
			}
		});

		return view;
	}

	/**
	 * Blank means nothing but whitespace. "  " trims to length 0 and counts as empty, while " 12 "
	 * does not.
	 */
	private boolean isEditTextEmpty(EditText etText) {
		return etText.getText().toString().trim().length() <= 0;
	}

	/**
	 * Runs only when isNetworkAvailable returns true. Without a connection it returns quietly,
	 * with no dialog and no request.
	 */
	public void submitReport() {
		if (isNetworkAvailable()){
			// Read preferences to collect information about the user (called biker)
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			// If no "UserID" is stored, the default "0" is sent as biker_id.
			final String bikerID = prefs.getString("UserID", "0");

			// The message is HTML: a bold bike number line, then one block per selected part in
			// the fixed order seat, lock, body, other, tires, brakes, chain, lights. For example,
			// bike 42 with only brakes selected and the note "squeaks" gives <b>[bike_number
			// label]: 42</b><br /><b>[report_brakes label]</b><br />squeaks<br /><br />. The bike
			// number and notes are appended exactly as typed, not trimmed.
			String body = "<b>" + getResources().getString(R.string.bike_number) + ": " + bike_number.getText() + "</b><br />";

			if (pressed_seat.equals("1")) {
				body += "<b>" + getResources().getString(R.string.report_seat) + "</b><br />";
				// Each block ends the same way whether or not a note exists. It adds either the
				// note plus <br /> or a bare <br />, then one more <br />, so blocks are always
				// separated by an empty line.
				if (isEditTextEmpty(report_area_text_seat) == false) {
					body += report_area_text_seat.getText() + "<br />";
				} else {
					body += "<br />";
				}
				body += "<br />";
			}

			if (pressed_lock.equals("1")) {
				body += "<b>" + getResources().getString(R.string.report_lock) + "</b><br />";
				if (isEditTextEmpty(report_area_text_lock) == false) {
					body += report_area_text_lock.getText() + "<br />";
				} else {
					body += "<br />";
				}
				body += "<br />";
			}

			if (pressed_body.equals("1")) {
				body += "<b>" + getResources().getString(R.string.report_body) + "</b><br />";
				if (isEditTextEmpty(report_area_text_body) == false) {
					body += report_area_text_body.getText() + "<br />";
				} else {
					body += "<br />";
				}
				body += "<br />";
			}

			if (pressed_other.equals("1")) {
				body += "<b>" + getResources().getString(R.string.report_other) + "</b><br />";
				if (isEditTextEmpty(report_area_text_other) == false) {
					body += report_area_text_other.getText() + "<br />";
				} else {
					body += "<br />";
				}
				body += "<br />";
			}

			if (pressed_tires.equals("1")) {
				body += "<b>" + getResources().getString(R.string.report_tires) + "</b><br />";
				if (isEditTextEmpty(report_area_text_tires) == false) {
					body += report_area_text_tires.getText() + "<br />";
				} else {
					body += "<br />";
				}
				body += "<br />";
			}

			if (pressed_brakes.equals("1")) {
				body += "<b>" + getResources().getString(R.string.report_brakes) + "</b><br />";
				if (isEditTextEmpty(report_area_text_brakes) == false) {
					body += report_area_text_brakes.getText() + "<br />";
				} else {
					body += "<br />";
				}
				body += "<br />";
			}

			if (pressed_chain.equals("1")) {
				body += "<b>" + getResources().getString(R.string.report_chain) + "</b><br />";
				if (isEditTextEmpty(report_area_text_chain) == false) {
					body += report_area_text_chain.getText() + "<br />";
				} else {
					body += "<br />";
				}
				body += "<br />";
			}

			if (pressed_lights.equals("1")) {
				body += "<b>" + getResources().getString(R.string.report_lights) + "</b><br />";
				if (isEditTextEmpty(report_area_text_lights) == false) {
					body += report_area_text_lights.getText() + "<br />";
				} else {
					body += "<br />";
				}
				body += "<br />";
			}

			// Show progress popup
			final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

			// API Request
			final String API_url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/report";

			JSONObject jsonBody = new JSONObject();

			// A JSONException here is only printed. The request is still sent with whichever keys
			// were already added.
			try {
				jsonBody.put("biker_id", bikerID.toString());
				jsonBody.put("email", ApiHelper.getAPI_email().toString());
				jsonBody.put("message", body);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Volley calls these listeners on the main thread, which is why they can build dialogs
			// and Handlers directly.
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, API_url, jsonBody,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							progress.dismiss();
							if (!isAdded()) return; // the user has left this screen

							try {
								// Success means "count" reads as "1". getString also converts a
								// numeric 1 to "1". Any other value shows the network-error alert,
								// and a missing key throws JSONException, which leads to the same
								// alert.
								String response_status = response.getString("count");

								if (response_status.toString().equals("1")) {
									final AlertDialog alert_dialog = new AlertDialog.Builder(getActivity()).create();
									alert_dialog.setTitle(getResources().getString(R.string.code_send_report_success));
									alert_dialog.setMessage(getResources().getString(R.string.code_report_thankyou));
									alert_dialog.setIcon(R.drawable.alert_icon);
									alert_dialog.show();

									// After 4000 ms the success alert closes. If the fragment is
									// still attached, MapActivity replaces this screen. Attachment
									// is checked again because the delay gives the user time to
									// navigate away.
									final Handler handler = new Handler();
									final Runnable runnable = new Runnable() {
										public void run() {
											alert_dialog.dismiss();
											if (!isAdded()) return; // the user has left this screen

											FragmentTransaction trans = getFragmentManager().beginTransaction();
											trans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
											trans.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
											trans.commit();

										}
									};
									handler.postDelayed(runnable, 4000);
								} else {
									final AlertDialog alert_dialog = new AlertDialog.Builder(getActivity()).create();
									alert_dialog.setTitle(getResources().getString(R.string.code_send_report_failure));
									alert_dialog.setMessage(getResources().getString(R.string.code_error_network));
									alert_dialog.setIcon(R.drawable.alert_icon);
									alert_dialog.show();

									final Handler handler = new Handler();
									final Runnable runnable = new Runnable() {
										public void run() {
											alert_dialog.dismiss();
										}
									};
									handler.postDelayed(runnable, 3000);
								}
							} catch (JSONException e) {
								final AlertDialog alert_dialog = new AlertDialog.Builder(getActivity()).create();
								alert_dialog.setTitle(getResources().getString(R.string.code_send_report_failure));
								alert_dialog.setMessage(getResources().getString(R.string.code_error_network));
								alert_dialog.setIcon(R.drawable.alert_icon);
								alert_dialog.show();

								final Handler handler = new Handler();
								final Runnable runnable = new Runnable() {
									public void run() {
										alert_dialog.dismiss();
									}
								};
								handler.postDelayed(runnable, 3000);

								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Called for timeouts, connection failures and error status codes. The retry
					// policy set below allows no retries, so one failure ends the attempt.
					progress.dismiss();
					if (!isAdded()) return; // the user has left this screen

					final AlertDialog alert_dialog = new AlertDialog.Builder(getActivity()).create();
					alert_dialog.setTitle(getResources().getString(R.string.code_send_report_failure));
					alert_dialog.setMessage(getResources().getString(R.string.code_error_network));
					alert_dialog.setIcon(R.drawable.alert_icon);
					alert_dialog.show();

					final Handler handler = new Handler();
					final Runnable runnable = new Runnable() {
						public void run() {
							alert_dialog.dismiss();
						}
					};
					handler.postDelayed(runnable, 3000);
					error.printStackTrace();
				}
			}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					HashMap<String, String> headers = new HashMap<String, String>();

					String auth = "Basic "
							+ Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(),
							Base64.NO_WRAP);
					headers.put("Content-Type", "application/json");
					headers.put("Authorization", auth);
					return headers;
				}
			};

			// 20-second socket timeout with 0 retries. Volley never resends the POST, so each tap
			// sends at most one report and a slow server fails after about 20 seconds.
			int socketTimeout = 20000;
			RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
			jsonObjectRequest.setRetryPolicy(policy);

			// Sent through the app's one request queue.
			RequestQueue requestQueue = ApiHelper.getRequestQueue(getContext());
			requestQueue.add(jsonObjectRequest);
		}
	}

	/**
	 * These lifecycle overrides only call super and add no behavior.
	 */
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

	/**
	 * Overrides the MyFragment version. It returns true only when an active network exists and
	 * reports itself connected. getActiveNetworkInfo returns null with no network, and this gives
	 * false.
	 */
	@Override
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

}
