/*
 * Builds the bike-sharing sign-up screen as a fragment and sends the registration to the server.
 * When the view is created it loads a logo and shows a terms dialog. The terms checkbox enables or
 * disables the register button. An avatar photo the user picks is scaled, can be rotated, and is
 * kept as a single-line Base64 JPEG. A register click checks the password, its confirmation,
 * connectivity and the mobile number in that order, then POSTs JSON with Basic auth to api_url +
 * "/api/biker/add". A successful reply copies the first biker record into default
 * SharedPreferences and swaps in VerificationActivity. The avatar fields written in
 * onActivityResult are read by the register click.
 */
package gr.cytaza.bikesharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted in R.id.content_fragment: both the login link and a successful registration replace it
 * from there with another fragment and push the change onto the back stack.
 */
public class RegisterActivity extends MyFragment {

    /* Declare the view and image variables */
    CheckBox terms_checkbox;
    /**
     * rotate is shown only after a photo has been picked; its click listener is attached in
     * onActivityResult.
     */
    ImageView edit_avatar, rotate;
    /**
     * Content Uri of the most recently picked image.
     */
    Uri filePath;
    /**
     * Current avatar image, fitted within 400x400. Each rotate click replaces it with a copy
     * turned a further 90 degrees, so the turns add up.
     */
    private Bitmap bitmap;
    EditText imagename;
    /**
     * Base64 JPEG of the avatar with line breaks removed. It stays null until a photo is picked,
     * and while it is null the request body has no "avatar" key.
     */
    String theB64string=null;
    /**
     * Working string for the Base64 encoding, copied into theB64string after the line breaks are
     * stripped.
     */
    String ConvertImage = null;
    Button registerButton;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /* Initialize ApiHelper */
        ApiHelper.setupContext(getActivity());

        Omni.setupContext(getActivity());

        /* Making the view that will be visible */
        final View view = inflater.inflate(R.layout.activity_register, container, false);

        // Set the customized logo
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // An empty stored value falls through to the default logo below.
        String logo = sharedPreferences.getString("ProjectWhiteLogo", "");
        // A non-empty logo name loads "/images/projects/<name>" under api_url; otherwise
        // "/images/logo.png" is loaded. Both URLs start with the api_url value from
        // SecurePreferences, which defaults to an empty string.
        if( logo != null && !logo.isEmpty() ){
            new DownloadImageTask((ImageView) view.findViewById(R.id.project_logo))
                    .execute(SecurePreferences.getStringValue(getContext(), "api_url", "") + "/images/projects/" + logo);
        }else{
            new DownloadImageTask((ImageView) view.findViewById(R.id.project_logo))
                    .execute(SecurePreferences.getStringValue(getContext(), "api_url", "") + "/images/logo.png");
        }

        /* Getting the main buttons and the checkbox */
        terms_checkbox = (CheckBox) view.findViewById(R.id.checkBox);
        registerButton = (Button) view.findViewById(R.id.btn_signup);
        // itemClicked runs on every tap, so the button state follows the checkbox from the first
        // change onward.
        terms_checkbox.setOnClickListener(this::itemClicked);

        // Inflated with no parent so the view can become the dialog's content view.
        final View myScrollView = inflater.inflate(R.layout.scroll_text, null, false);

        TextView textView = (TextView) myScrollView.findViewById(R.id.textViewWithScroll);
        // Sixteen string resources are joined and then parsed as one HTML text. The terms link
        // below shows the same text.
        textView.setText(Html.fromHtml(getResources().getString(R.string.terms1)+ getResources().getString(R.string.terms2)+ getResources().getString(R.string.terms3)+ getResources().getString(R.string.terms4)+ getResources().getString(R.string.terms5)+ getResources().getString(R.string.terms6)+ getResources().getString(R.string.terms7)+ getResources().getString(R.string.terms8)+ getResources().getString(R.string.terms9)+ getResources().getString(R.string.terms10)+ getResources().getString(R.string.terms11)+ getResources().getString(R.string.terms12)+ getResources().getString(R.string.terms13)+ getResources().getString(R.string.terms14)+ getResources().getString(R.string.terms15)+ getResources().getString(R.string.terms16)));


        // Shown every time this view is created, and not cancelable, so back and outside taps do
        // not close it. The empty OK listener only makes the builder create the button. That
        // listener is replaced below, so a tap does not close the dialog automatically.
        final AlertDialog customDialog  = new AlertDialog.Builder(getActivity()).setView(myScrollView).setTitle(getResources().getString(R.string.code_terms_capital)).setCancelable(false).setIcon(R.drawable.terms).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();

        // The positive button scrolls the terms page by page and closes the dialog at the end
        final Button positiveButton = customDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // getButton returns the button only after show(), so this must follow show(). Setting the
        // view's own listener skips the dialog's dismiss-on-click.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScrollView scrollView = (ScrollView) myScrollView.findViewById(R.id.scrollView1);
                int TextViewHeight = ((TextView) myScrollView.findViewById(R.id.textViewWithScroll)).getHeight();
                int ScrollViewHeight = scrollView.getHeight();
                int ScrollViewY = scrollView.getScrollY();

                // Scrolls one viewport per tap until the end, then closes. Example: text 3000 px,
                // viewport 800 px, so the limit is 2200. From 0 it scrolls to 800, then 1600, then
                // 2400, which smoothScrollTo clamps to 2200. At 2200 the test fails and the dialog
                // is dismissed.
                if (ScrollViewY < (TextViewHeight - ScrollViewHeight)) {
                    scrollView.smoothScrollTo(0, ScrollViewY + ScrollViewHeight);
                } else {
                    customDialog.dismiss();
                }
            }
        });

        TextView termslink = (TextView) view.findViewById(R.id.termslink);

        // Lets the user reread the terms at any time in a non-cancelable dialog that only its OK
        // button closes.
        termslink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setTitle(getResources().getString(R.string.code_terms_capital));
                dialog.setMessage(Html.fromHtml(getResources().getString(R.string.terms1)+ getResources().getString(R.string.terms2)+ getResources().getString(R.string.terms3)+ getResources().getString(R.string.terms4)+ getResources().getString(R.string.terms5)+ getResources().getString(R.string.terms6)+ getResources().getString(R.string.terms7)+ getResources().getString(R.string.terms8)+ getResources().getString(R.string.terms9)+ getResources().getString(R.string.terms10)+ getResources().getString(R.string.terms11)+ getResources().getString(R.string.terms12)+ getResources().getString(R.string.terms13)+ getResources().getString(R.string.terms14)+ getResources().getString(R.string.terms15)+ getResources().getString(R.string.terms16)));
                dialog.setIcon(R.drawable.alert_icon);
                dialog.setCancelable(false);
                dialog.show();
            }
        });


        TextView loginLink = (TextView) view.findViewById(R.id.link_login);
        // The login screen goes on the back stack, so back returns to this form.
        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.replace(R.id.content_fragment, new LoginActivity()).addToBackStack(null);
                ft.commit();
            }
        });

        /* Getting the EditText fields */
        final EditText input_first_name = (EditText) view.findViewById(R.id.input_first_name);
        final EditText input_last_name = (EditText) view.findViewById(R.id.input_last_name);
        final EditText input_email = (EditText) view.findViewById(R.id.input_email);
        final EditText input_password = (EditText) view.findViewById(R.id.input_password);
        final EditText input_reenter_password = (EditText) view.findViewById(R.id.input_reEnterPassword);
        // IntlPhoneInput supplies both the validity check and the number that is sent.
        final IntlPhoneInput input_mobile = (IntlPhoneInput) view.findViewById(R.id.input_mobile);
        final EditText input_address = (EditText) view.findViewById(R.id.input_address);
        final EditText input_birth_year = (EditText) view.findViewById(R.id.input_birth_year);
        edit_avatar = (ImageView) view.findViewById(R.id.edit_avatar);
        imagename = (EditText) view.findViewById(R.id.imagename);
        rotate = (ImageView) view.findViewById(R.id.rotate);

        /* Setting the drawable of the pen */
        edit_avatar.setBackgroundResource(R.drawable.edit_photo);

        // The picked image arrives in onActivityResult under request code 1.
        edit_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFileChooser();
            }
        });

        /* When the signup button is clicked */
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /* Run some tests */
                if (isValidPassword(input_password.getText().toString().trim()) == false) { // Password is not valid
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getResources().getString(R.string.code_signup_failure));
                    alertDialog.setMessage(getResources().getString(R.string.code_password_requirements));
                    alertDialog.setIcon(R.drawable.alert_icon);
                    alertDialog.show();

                    /* Handler timer configuration */
                    Handler handler = new Handler();
                    final Runnable r = new Runnable() {
                        public void run() {
                            alertDialog.dismiss();
                        }
                    };
                    // The alert closes itself after 4000 ms. The Handler is created on the UI
                    // thread, so the runnable runs there.
                    handler.postDelayed(r, 4000);

                } else if (!Objects.equals(input_password.getText().toString(), input_reenter_password.getText().toString()) ||  isEditTextEmpty(input_password) ) {
                    // The confirmation must equal the untrimmed password text exactly. This alert
                    // closes after 1600 ms.
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getResources().getString(R.string.code_signup_failure));
                    alertDialog.setMessage(getResources().getString(R.string.code_update_passwords_missmatch));
                    alertDialog.setIcon(R.drawable.alert_icon);
                    alertDialog.show();

                    /* Handler timer configuration */
                    Handler handler = new Handler();
                    final Runnable r = new Runnable() {
                        public void run() {
                            alertDialog.dismiss();
                        }
                    };
                    handler.postDelayed(r, 1600);

                } else {

                    /* Check for Internet */
                if(isNetworkAvailable() == true) {

                    // Mobile validation
                    if (input_mobile.isValid()) {

                        // Read only after isValid() succeeded, so the number has passed the
                        // library's check.
                        String userMobile = input_mobile.getNumber();

                        /* Code for registering */
                        /* Show loading */
                        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

                        /* Getting API URL */
                        String API_URL = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/biker/add";

                        // Every value is sent as a string, including a fixed "0" balance. The
                        // password is sent untrimmed even though the pattern check used the
                        // trimmed text.
                        JSONObject jsonBody = new JSONObject();

                        // If a put throws, the trace is printed and the request is still sent with
                        // the keys added so far.
                        try {
                            jsonBody.put("first_name", input_first_name.getText().toString());
                            jsonBody.put("last_name", input_last_name.getText().toString());
                            jsonBody.put("email", input_email.getText().toString());
                            jsonBody.put("password", input_password.getText().toString());
                            jsonBody.put("address", input_address.getText().toString());
                            jsonBody.put("birth_year", input_birth_year.getText().toString());
                            jsonBody.put("mobile", userMobile.toString());
                            jsonBody.put("balance", "0");
                            // The avatar is included only when a photo has been picked in this
                            // fragment instance.
                            if (theB64string != null) {
                                jsonBody.put("avatar", theB64string.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Volley calls back on the main thread, so the listeners below can touch
                        // views and dialogs directly.
                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, API_URL, jsonBody,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {

                                        // The spinner is dismissed before the isAdded guard, so it
                                        // closes even when the fragment is gone; getActivity and
                                        // getResources are used only after the guard.
                                        progress.dismiss();
                                        if (!isAdded()) return; // the user has left this screen

                                        try {

                                            // A count of "0" is treated as a rejection and shows
                                            // the info-required alert. Any other value reads
                                            // element 0 of the "bikers" array.
                                            if (!(response.getString("count").toString().equals("0"))) {

                                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                // Every getString throws JSONException if its key is
                                                // missing, which sends control to the catch below.
                                                // Some earlier keys may already be in the editor by
                                                // then, but apply() is never reached, so nothing is
                                                // saved.
                                                editor.putString("UserID", response.getJSONArray("bikers").getJSONObject(0).getString("id").toString());
                                                editor.putString("UserFirstname", response.getJSONArray("bikers").getJSONObject(0).getString("first_name"));
                                                editor.putString("UserLastname", response.getJSONArray("bikers").getJSONObject(0).getString("last_name"));
                                                editor.putString("UserEmail", response.getJSONArray("bikers").getJSONObject(0).getString("email"));
                                                editor.putString("UserMobile", response.getJSONArray("bikers").getJSONObject(0).getString("mobile"));
                                                editor.putString("UserAddress", response.getJSONArray("bikers").getJSONObject(0).getString("address"));
                                                // These two keys are optional and are written only
                                                // when present. Otherwise any value already stored
                                                // under them is left as it was.
                                                if(response.getJSONArray("bikers").getJSONObject(0).has("topup_enabled") == true){editor.putString("UserTopupEnabled", response.getJSONArray("bikers").getJSONObject(0).getString("topup_enabled"));}
                                                if(response.getJSONArray("bikers").getJSONObject(0).has("taxis_validation") == true){editor.putString("UserTaxisValidation", response.getJSONArray("bikers").getJSONObject(0).getString("taxis_validation"));}
                                                editor.putString("UserIdentityVerified", response.getJSONArray("bikers").getJSONObject(0).getString("identity_verified").toString());
                                                editor.putString("UserBirthYear", response.getJSONArray("bikers").getJSONObject(0).getString("birth_year"));
                                                editor.putString("UserMobileVerified", response.getJSONArray("bikers").getJSONObject(0).getString("mobile_verified").toString());
                                                editor.putString("UserPaymentVerified", response.getJSONArray("bikers").getJSONObject(0).getString("payment_verified").toString());
                                                editor.putString("UserAvatar", response.getJSONArray("bikers").getJSONObject(0).getString("avatar").toString());
                                                // The balance is the only value stored as a float,
                                                // parsed from its string form: "0" becomes 0.0f.
                                                editor.putFloat("UserBalance", Float.parseFloat(response.getJSONArray("bikers").getJSONObject(0).getString("balance")));
                                                // apply() saves in the background, and the values
                                                // are visible in memory at once to the next screen.
                                                editor.apply();


                                                /* Starting the new fragment */
                                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                // VerificationActivity goes on the back stack, so
                                                // back returns to this form.
                                                ft.replace(R.id.content_fragment, new VerificationActivity()).addToBackStack(null);
                                                ft.commit();

                                            } else {
                                                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                                alertDialog.setTitle(getResources().getString(R.string.code_signup_failure));
                                                alertDialog.setMessage(getResources().getString(R.string.code_info_required));
                                                alertDialog.setIcon(R.drawable.alert_icon);
                                                alertDialog.show();

                                                /* Handler timer configuration */
                                                Handler handler = new Handler();
                                                final Runnable r = new Runnable() {
                                                    public void run() {
                                                        alertDialog.dismiss();
                                                    }
                                                };
                                                handler.postDelayed(r, 2000);
                                            }
                                        } catch (JSONException e) {
                                            // A missing field or a wrong JSON shape is reported
                                            // with the same alert as a zero count.
                                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                            alertDialog.setTitle(getResources().getString(R.string.code_signup_failure));
                                            alertDialog.setMessage(getResources().getString(R.string.code_info_required));
                                            alertDialog.setIcon(R.drawable.alert_icon);
                                            alertDialog.show();

                                            /* Handler timer configuration */
                                            Handler handler = new Handler();
                                            final Runnable r = new Runnable() {
                                                public void run() {
                                                    alertDialog.dismiss();
                                                }
                                            };
                                            handler.postDelayed(r, 2000);

                                            e.printStackTrace();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Any Volley failure lands here, including an HTTP error
                                        // status and the 20-second timeout. It shows the network
                                        // alert for 3000 ms.
                                        progress.dismiss();
                                        if (!isAdded()) return; // the user has left this screen
                                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                        alertDialog.setTitle(getResources().getString(R.string.code_signup_failure));
                                        alertDialog.setMessage(getResources().getString(R.string.code_error_network));
                                        alertDialog.setIcon(R.drawable.alert_icon);
                                        alertDialog.show();

                                        /* Handler timer configuration */
                                        Handler handler = new Handler();
                                        final Runnable r = new Runnable() {
                                            public void run() {
                                                alertDialog.dismiss();
                                            }
                                        };
                                        handler.postDelayed(r, 3000);
                                        error.printStackTrace();
                                    }
                                }
                        ) {
                            /* Getting API username and API password */
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                // Volley calls getHeaders for this request to build its headers.
                                // The body itself is the JSON passed to the constructor.
                                Map<String, String> params = new HashMap<String, String>();

                                // HTTP Basic auth: "username:password" in Base64. NO_WRAP keeps
                                // the encoded value on one line, as a header value needs.
                                String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                                params.put("Content-Type", "application/json");
                                params.put("Authorization", auth);

                                return params;
                            }
                        };

                        // 20-second timeout and 0 retries, so the POST is sent at most once and a
                        // timeout goes straight to the error listener.
                        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                                20000,
                                0,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        // Sent through the app's one request queue.
                        ApiHelper.getRequestQueue(getContext()).add(jsonObjectRequest);

                    } else {
                        // Shown when IntlPhoneInput rejects the number; closes after 3000 ms.
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                        alertDialog.setTitle(getResources().getString(R.string.code_signup_failure));
                        alertDialog.setMessage(getResources().getString(R.string.code_use_valid_mobile));
                        alertDialog.setIcon(R.drawable.alert_icon);
                        alertDialog.show();

                        /* Handler timer configuration */
                        Handler handler = new Handler();
                        final Runnable r = new Runnable() {
                            public void run() {
                                alertDialog.dismiss();
                            }
                        };
                        handler.postDelayed(r, 3000);
                    }
                }

                }
            }
        });

        return view;
    }
    /* Function to show File Manager in order to pick a photo... Avatar related */
    private void showFileChooser() {
        // Asks for any image type through a system chooser. Request code 1 is the value
        // onActivityResult checks for.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra("scale", true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }


    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with a Uri is handled. Anything else leaves the current avatar,
        // its Base64 and the rotate state unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            filePath = data.getData();
            try {
                // If loading throws IOException, the trace is printed and the fields keep their
                // previous values, because assignment happens only after getBitmap returns.
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), filePath);
                // Fitted so the longer side is 400 px; see scaleBitmap for the numbers.
                bitmap = scaleBitmap(bitmap, 400, 400);
                edit_avatar.setImageBitmap(bitmap);
                // Clears any view rotation left from an earlier pick, since the new bitmap starts
                // upright.
                edit_avatar.setRotation(0);

                // Reads back the bitmap just set on the view, so later rotations start from the
                // image on screen.
                bitmap = ((BitmapDrawable) edit_avatar.getDrawable()).getBitmap();

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // JPEG at quality 100. Base64.DEFAULT adds line breaks every 76 characters, and
                // the regex removes every CR/LF form to give one line for the JSON.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                ConvertImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
                ConvertImage = ConvertImage.replaceAll("(?:\\r\\n|\\n\\r|\\n|\\r)", "");
                theB64string = ConvertImage;

                /* Setting the btn_rotate visible */
                rotate.setVisibility(View.VISIBLE);
                // Set again on each pick, which replaces the previous listener.
                rotate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The view is rotated for display and the bitmap itself is rotated so the
                        // encoded image matches the screen. After three taps both are at 270
                        // degrees.
                        edit_avatar.setRotation(edit_avatar.getRotation()+90);
                        bitmap = RotateBitmap(bitmap);
                        ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream2);
                        byte[] byteArray2 = byteArrayOutputStream2.toByteArray();
                        ConvertImage = Base64.encodeToString(byteArray2, Base64.DEFAULT);
                        ConvertImage = ConvertImage.replaceAll("(?:\\r\\n|\\n\\r|\\n|\\r)", "");
                        theB64string = ConvertImage;

                    }
                });


            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Applies a 90-degree clockwise turn, which swaps the dimensions: 400x300 becomes 300x400. The
     * filter flag smooths the resampling.
     */
    public static Bitmap RotateBitmap(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Keeps the aspect ratio and sets the longer side to the wanted size, scaling small images up
     * as well as large ones down. Example: 1600x1200 gives height 1200/(1600/400) = 300, so
     * 400x300. 900x1800 gives width 900/4.5 = 200, so 200x400. A square becomes 400x400.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if(width>height){ //scale by width
            height = (int)(height/((float)width /wantedWidth));
            bitmap = Bitmap.createScaledBitmap(bitmap, wantedWidth, height, true);
        }
        else if(height>width){ //scale by height
            width = (int)(width/((float)height/wantedHeight));
            bitmap = Bitmap.createScaledBitmap(bitmap, width, wantedHeight, true);
        }
        else {
            bitmap = Bitmap.createScaledBitmap(bitmap, wantedWidth, wantedHeight, true);
        }

        return bitmap;
    }

    private boolean isEditTextEmpty(EditText editText) {
        // Whitespace-only text counts as empty because the text is trimmed first.
        return (editText.getText().toString().trim().length() > 0) ? false : true;
    }

    /* void function for the checkbox of terms */
    public void itemClicked(View v) {
        // Unchecked disables the button and greys it; checked enables it in the app's main color.
        if(!terms_checkbox.isChecked()){
            registerButton.setEnabled(false);
            registerButton.setBackgroundColor(Color.parseColor("#d9d9d9"));
        }else{
            registerButton.setEnabled(true);
            registerButton.setBackgroundColor(getContext().getResources().getColor(R.color.appMainColor));
        }
    }

    public boolean isValidPassword(final String password) {

        Pattern pattern;
        Matcher matcher;

        // Requires at least one digit, one lowercase letter and one uppercase letter, no
        // whitespace, and at least 4 characters in total. "Abc1" passes; "abc1" and "Ab c1" fail.
        final String PASSWORD_PATTERN = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{4,}$";

        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(password);

        return matcher.matches();

    }


    /**
     * These lifecycle overrides only delegate to the superclass.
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

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
