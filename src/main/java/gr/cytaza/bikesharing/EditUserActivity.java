/*
 * Lets the user edit the profile kept in the default shared preferences and sends the changes to
 * the server. onCreateView fills the form from the stored values, locks the name and birth year
 * fields for verified identities, and starts a download of the current avatar. Tapping the avatar
 * opens an image picker. onActivityResult scales the chosen picture, shows it and keeps a Base64
 * JPEG of it in theB64string, and a rotate button re-encodes that string after each quarter turn.
 * The save button checks the password rules and posts a JSON body with Basic authentication. On
 * success it writes the returned biker back into preferences and replaces this fragment with the
 * next screen.
 */
package gr.cytaza.bikesharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserActivity extends MyFragment {
    /**
     * Request code that links the chooser started in showFileChooser to its result in
     * onActivityResult.
     */
    private static final int FILE_SELECT_CODE = 1;
    Uri filePath;

    /**
     * Base64 JPEG of the picked avatar with all line breaks removed. It stays null until a picture
     * is picked, and while it is null the request body carries no avatar key.
     */
    String theB64string = null;
    String ConvertImage = null;
    /**
     * Holds the current avatar bitmap. The rotate listener replaces it with each rotated copy, so
     * successive turns add up.
     */
    private Bitmap bitmap;
    ImageView edit_avatar;
    EditText imagename;
    ImageView rotate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());
        Omni.setupContext(getActivity());
        final View view = inflater.inflate(R.layout.activity_edituser, container, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Falls back to "0" when no user is stored, and the value is placed as-is into the edit
        // URL.
        final String UserID = prefs.getString("UserID", "0");
        // Kept as a string, and the values "1" and "2" both count as verified in the check below.
        final String UserIdentityVerified = prefs.getString("UserIdentityVerified", "0");
        EditText edit_firstname = (EditText) view.findViewById(R.id.edit_firstname);
        final EditText edit_lastname = (EditText) view.findViewById(R.id.edit_lastname);
        final EditText edit_mobile = (EditText) view.findViewById(R.id.edit_mobile);
        final EditText edit_address = (EditText) view.findViewById(R.id.edit_address);
        final EditText edit_birth_year = (EditText) view.findViewById(R.id.edit_birth_year);
        final EditText edit_email = (EditText) view.findViewById(R.id.edit_email);
        final EditText edit_password = (EditText) view.findViewById(R.id.edit_password);
        final EditText edit_password_again = (EditText) view.findViewById(R.id.edit_password_again);
        edit_avatar = (ImageView) view.findViewById(R.id.edit_avatar);
        imagename = (EditText) view.findViewById(R.id.imagename);
        rotate = (ImageView) view.findViewById(R.id.rotate);
        //Verified identities can no longer change their name and birth year
        if(UserIdentityVerified.equals("1")||UserIdentityVerified.equals("2")){
            disableEditText(edit_firstname);
            disableEditText(edit_lastname);
            disableEditText(edit_birth_year);
        }



        //Sets the values from saved preferences
        edit_firstname.setText(prefs.getString("UserFirstname",""));

        edit_lastname.setText(prefs.getString("UserLastname",""));
        edit_mobile.setText(prefs.getString("UserMobile",""));
        edit_address.setText(prefs.getString("UserAddress",""));
        edit_birth_year.setText(prefs.getString("UserBirthYear",""));
        edit_email.setText(prefs.getString("UserEmail",""));

        // File name of the stored avatar, which is later appended to the server's images path.
        String current_avatar = prefs.getString("UserAvatar","");

        // Both password fields start with the same six-asterisk placeholder, so an untouched
        // password passes both the rule check and the equality check in the save handler.
        edit_password.setText("******");
        edit_password_again.setText("******");


        // Any name containing avatar.png is treated as the default picture and shows the local
        // edit_photo background instead of starting a download.
        if (current_avatar.contains("avatar.png")){
            edit_avatar.setBackgroundResource(R.drawable.edit_photo);
        }else{

            String basehref = SecurePreferences.getStringValue(getContext(), "api_url", "");
            // The URL is built from api_url in secure storage, for example a stored name abc.jpg
            // is fetched from <api_url>/images/abc.jpg.
            new DownloadImageTask(edit_avatar).execute(basehref+"/images/"+current_avatar);
        }
        edit_avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFileChooser();
            }
        });

        Button btn_edit_user = (Button) view.findViewById(R.id.btn_edit_user);

        btn_edit_user.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Accepts either a password that meets isValidPassword, tested after trimming, or
                // the unchanged placeholder. The equality test below compares the untrimmed texts,
                // so a trailing space in only one field makes them differ.
                if(isValidPassword(edit_password.getText().toString().trim()) || edit_password.getText().toString().equals("******")) {
                    if (Objects.equals(edit_password.getText().toString(),edit_password_again.getText().toString())) {

                        // Without an active connection the click does nothing: no dialog and no
                        // request.
                        if (isNetworkAvailable()) {

                            // Both listeners dismiss this dialog before their isAdded check, so it
                            // closes even when the fragment has already left the screen.
                            final ProgressDialog progressDialog = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
                            String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
                            // For example, UserID 42 posts to <api_url>/api/biker/42/edit.
                            String URL = api_url + "/api/biker/" + UserID + "/edit";

                            JSONObject jsonBody = new JSONObject();
                            try {
                                jsonBody.put("first_name", edit_firstname.getText().toString());
                                jsonBody.put("last_name", edit_lastname.getText().toString());
                                jsonBody.put("password", edit_password.getText().toString());
                                jsonBody.put("mobile", edit_mobile.getText().toString());
                                jsonBody.put("address", edit_address.getText().toString());
                                jsonBody.put("birth_year", edit_birth_year.getText().toString());
                                jsonBody.put("email", edit_email.getText().toString());
                                // The avatar key is only sent after a picture has been picked on
                                // this screen.
                                if (theB64string != null) {
                                    jsonBody.put("avatar", theB64string.toString());
                                }

                            } catch (JSONException e) {
                                // If a put fails, the keys after it are left out, but the request
                                // is still built and sent.
                                e.printStackTrace();
                            }

                            JsonObjectRequest requestObject = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    progressDialog.dismiss();
                                    if (!isAdded()) return; // the user has left this screen

                                    try {
                                        // The reply must hold a bikers array whose first object
                                        // has every key read below, except topup_enabled and
                                        // taxis_validation. A missing key throws JSONException and
                                        // ends in the info-required alert. An id of "0" skips both
                                        // saving and navigation.
                                        if (!"0".equals(response.getJSONArray("bikers").getJSONObject(0).getString("id").toString())) {
                                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                            editor.putString("UserID", response.getJSONArray("bikers").getJSONObject(0).getString("id").toString());
                                            editor.putString("UserFirstname", response.getJSONArray("bikers").getJSONObject(0).getString("first_name"));
                                            editor.putString("UserLastname", response.getJSONArray("bikers").getJSONObject(0).getString("last_name"));
                                            editor.putString("UserEmail", response.getJSONArray("bikers").getJSONObject(0).getString("email"));
                                            editor.putString("UserMobile", response.getJSONArray("bikers").getJSONObject(0).getString("mobile"));
                                            editor.putString("UserAddress", response.getJSONArray("bikers").getJSONObject(0).getString("address"));
                                            // Optional keys are only copied when present, so
                                            // otherwise their earlier stored values stay in
                                            // preferences.
                                            if(response.getJSONArray("bikers").getJSONObject(0).has("topup_enabled")){
                                                editor.putString("UserTopupEnabled", response.getJSONArray("bikers").getJSONObject(0).getString("topup_enabled"));
                                            }
                                            if(response.getJSONArray("bikers").getJSONObject(0).has("taxis_validation")){
                                                editor.putString("UserTaxisValidation", response.getJSONArray("bikers").getJSONObject(0).getString("taxis_validation"));
                                            }
                                            editor.putString("UserIdentityVerified", response.getJSONArray("bikers").getJSONObject(0).getString("identity_verified").toString());
                                            editor.putString("UserBirthYear", response.getJSONArray("bikers").getJSONObject(0).getString("birth_year"));
                                            editor.putString("UserMobileVerified", response.getJSONArray("bikers").getJSONObject(0).getString("mobile_verified").toString());
                                            editor.putString("UserPaymentVerified", response.getJSONArray("bikers").getJSONObject(0).getString("payment_verified").toString());
                                            editor.putString("UserAvatar", response.getJSONArray("bikers").getJSONObject(0).getString("avatar").toString());
                                            // The balance arrives as text and is stored as a
                                            // float, for example "12.50" becomes 12.5f.
                                            editor.putFloat("UserBalance", Float.parseFloat(response.getJSONArray("bikers").getJSONObject(0).getString("balance")));
                                            // apply updates the in-memory preferences at once and
                                            // writes to disk later, so the next screen already
                                            // reads the new values.
                                            editor.apply();

                                            // Mobile Verification //
                                            if (!response.getJSONArray("bikers").getJSONObject(0).getString("mobile_verified").toString().equals("0")) {
                                                FragmentManager fragMan = getFragmentManager();
                                                FragmentTransaction fragTransaction = fragMan.beginTransaction();
                                                fragTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                UserActivity fragment = new UserActivity();
                                                fragTransaction.replace(R.id.content_fragment, fragment).addToBackStack(null);
                                                fragTransaction.commit();
                                            } else {
                                                FragmentManager fragMan = getFragmentManager();
                                                FragmentTransaction fragTransaction = fragMan.beginTransaction();
                                                fragTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                VerificationActivity fragment = new VerificationActivity();
                                                fragTransaction.replace(R.id.content_fragment, fragment).addToBackStack(null);
                                                fragTransaction.commit();
                                            }

                                        }
                                    } catch (JSONException e) {
                                        final AlertDialog alertbox = new AlertDialog.Builder(getActivity()).create();
                                        alertbox.setTitle(getResources().getString(R.string.code_update_info_fail));
                                        alertbox.setMessage(getResources().getString(R.string.code_info_required));
                                        alertbox.setIcon(R.drawable.alert_icon);
                                        alertbox.show();
                                        // This alert closes itself after 1.6 seconds. The network
                                        // error alert stays 3 seconds, the mismatch alert 1.6
                                        // seconds and the password-rule alert 2.6 seconds.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                alertbox.dismiss();
                                            }
                                        }, 1600);
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    progressDialog.dismiss();
                                    if (!isAdded()) return; // the user has left this screen
                                    final AlertDialog alertbox = new AlertDialog.Builder(getActivity()).create();
                                    alertbox.setTitle(getResources().getString(R.string.code_update_info_fail));
                                    alertbox.setMessage(getResources().getString(R.string.code_error_network));
                                    alertbox.setIcon(R.drawable.alert_icon);
                                    alertbox.show();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            alertbox.dismiss();
                                        }
                                    }, 3000);
                                    error.printStackTrace();
                                }
                            }) {
                                @Override
                                public Map<String, String> getHeaders() throws AuthFailureError {
                                    Map<String, String> headers = new HashMap<>();
                                    // Builds username:password from ApiHelper and encodes it in
                                    // Base64 with NO_WRAP, so the header value has no line break.
                                    String auth = "Basic "
                                            + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);

                                    headers.put("Content-Type", "application/json");
                                    headers.put("Authorization", auth);

                                    return headers;
                                }
                            };

                            // Uses a 20-second timeout and zero retries, so a slow server gets a
                            // single attempt before the error listener runs.
                            requestObject.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                            // Sent through the app's one request queue.
                            RequestQueue requestQueue = ApiHelper.getRequestQueue(getContext());
                            requestQueue.add(requestObject);
                        }

                    }else{

                            // Reached when both fields pass the rule check but their texts differ.
                            final AlertDialog alertbox = new AlertDialog.Builder(getActivity()).create();
                            alertbox.setTitle(getResources().getString(R.string.code_update_info_fail));
                            alertbox.setMessage(getResources().getString(R.string.code_update_passwords_missmatch));
                            alertbox.setIcon(R.drawable.alert_icon);
                            alertbox.show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    alertbox.dismiss();
                                }
                            }, 1600);
                        }


                }else{
                        // Reached when the password fails the rules and is not the placeholder.
                        // The title reuses the signup failure string.
                        final AlertDialog alertbox = new AlertDialog.Builder(getActivity()).create();
                        alertbox.setTitle(getResources().getString(R.string.code_signup_failure));
                        alertbox.setMessage(getResources().getString(R.string.code_password_requirements));
                        alertbox.setIcon(R.drawable.alert_icon);
                        alertbox.show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                alertbox.dismiss();
                            }
                        }, 2600);
                }
            }
        });

        return view;
    }

    private boolean isEditTextEmpty(EditText editText){
        return editText.getText().toString().trim().length() <= 0;
    }

    /**
     * Turns off focus, input, cursor and key handling together, so the field can't be edited by
     * any route. The transparent background makes it look like plain text.
     */
    private void disableEditText(EditText editText) {
        editText.setFocusable(false);
        editText.setEnabled(false);
        editText.setCursorVisible(false);
        editText.setKeyListener(null);
        editText.setBackgroundColor(Color.TRANSPARENT);
    }

    private void showFileChooser() {

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra("scale", true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), FILE_SELECT_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored, which keeps the previous avatar and
        // theB64string.
        if (requestCode == FILE_SELECT_CODE && resultCode == Activity.RESULT_OK) {
            if (data == null || data.getData() == null) {
                return;
            }
            filePath = data.getData();
            try {
                //Setting image to ImageView
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), filePath);
                // Fits the picture inside 400x400, for example a 1600x1200 photo becomes 400x300.
                bitmap = scaleBitmap(bitmap,400,400);
                edit_avatar.setImageBitmap(bitmap);
                // Resets the view's rotation because the new bitmap starts unturned. Without this,
                // a turn left from an earlier pick would show on the new picture.
                edit_avatar.setRotation(0);
                File file = new File(filePath.getPath());
                // Reads back the scaled bitmap that was just set on the view, so the encoded image
                // matches the preview.
                bitmap = ((BitmapDrawable) edit_avatar.getDrawable()).getBitmap();

                //Image to string Base64
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG at quality 100, so the upload size depends only on the at most 400x400
                // scaled picture.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] imageBytes = baos.toByteArray();
                ConvertImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                // Base64.DEFAULT inserts line breaks every 76 characters. The regex removes every
                // CR/LF combination so the JSON value is a single line.
                ConvertImage = ConvertImage.replaceAll("(?:\\r\\n|\\n\\r|\\n|\\r)", "");
                theB64string = ConvertImage;

                rotate.setVisibility(View.VISIBLE);
                // Set again on each pick. Each tap turns both the view and the bitmap by 90
                // degrees so preview and upload agree, for example two taps show 180 degrees and
                // encode a bitmap turned 180 degrees.
                rotate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        edit_avatar.setRotation(edit_avatar.getRotation() + 90);
                        bitmap = RotateBitmap(bitmap);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] imageBytes = baos.toByteArray();
                        ConvertImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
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
     * Returns a new bitmap turned 90 degrees clockwise with width and height swapped, for example
     * 400x300 becomes 300x400. The source is left unchanged.
     */
    public static Bitmap RotateBitmap(Bitmap source) {
        float angle=90;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Keeps the aspect ratio while fitting into the wanted box. For 800x600, wantedHeight is
     * (int)(600/(800/400f)) = 300, giving 400x300, and 600x800 gives 300x400. A square gives
     * 400x400. Smaller pictures are scaled up, for example 200x100 becomes 400x200.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        if(w>h){
            wantedHeight = (int) (h/((float)w/wantedWidth));
        }else if(h>w){
            wantedWidth = (int) (w/((float)h/wantedHeight));
        }

        Bitmap result = Bitmap.createScaledBitmap(bitmap, wantedWidth, wantedHeight, true);
        return result;
    }

    /**
     * Requires at least one digit, one lowercase and one uppercase letter, no whitespace, and at
     * least 4 characters. For example "Ab1c" matches, while "abc1" and "Ab 1c" do not. The pattern
     * is compiled on every call.
     */
    public boolean isValidPassword(final String password) {

        Pattern pattern;
        Matcher matcher;

        final String PASSWORD_PATTERN =
                "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{4,}$";

        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(password);

        return matcher.matches();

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
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network. Only a network that
        // is actually connected counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
