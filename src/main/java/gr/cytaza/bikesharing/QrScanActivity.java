/*
 * Runs the camera preview in a fragment and decodes each NV21 frame with a ZXing QR reader until
 * one yields text, which goes trimmed to onCode. The camera is opened in onResume or on a granted
 * permission and released in onPause. The preview surface may exist before or after the camera
 * opens, so startCamera and surfaceCreated each attach it when the other came first. The scanning
 * flag and the preview callback change together: resumeScanning sets both, and a read or
 * stopCamera clears them. Here onCode looks the text up among the server's bikes and goes on to
 * the rental check, or shows a dialog whose OK scans again.
 */
package gr.cytaza.bikesharing;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans a bike's QR code with the camera: every preview frame (NV21) is decoded until a code is
 * read, which goes to onCode once. Here the code is the bike's number: that bike is looked up and
 * sent to the rental check. ReportQrScanActivity reuses the scanning with its own onCode.
 */
public class QrScanActivity extends MyFragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Matched only in onRequestPermissionsResult, so the answer to this fragment's own camera
     * request is told apart from other requests, which go to the parent.
     */
    int SCAN_CAMERA_REQUEST_CODE = 12346;
    /**
     * Set from a successful open until release; startCamera returns early while it is set, so a
     * second call (onResume after a granted permission) does nothing.
     */
    public Camera mCamera;
    /**
     * The live preview surface, or null between surfaceDestroyed and the next surfaceCreated; it
     * is kept so that a camera opened later can still be attached to it.
     */
    SurfaceHolder previewHolder;
    /**
     * Filled by startCamera from the camera's own parameters; every frame buffer is decoded with
     * these dimensions.
     */
    int previewWidth;
    int previewHeight;
    /**
     * True while frames are decoded; cleared when a code has been read.
     */
    boolean scanning = false;
    /**
     * Set once the camera permission has been asked: a denial resumes this fragment, which must not ask again.
     */
    boolean cameraAsked = false;
    /**
     * One reader serves every frame; it is reset after each decode attempt.
     */
    QRCodeReader reader = new QRCodeReader();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        Omni.setupContext(getActivity());

        View view = inflater.inflate(R.layout.activity_qrscan, container, false);
        SurfaceView preview = (SurfaceView) view.findViewById(R.id.qr_preview);
        preview.getHolder().addCallback(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On a denial, the closing permission dialog resumes the fragment again; cameraAsked stops
        // a second request, so the screen stays without a camera until the fragment is created
        // anew.
        if (getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (cameraAsked) {
                return;
            }
            cameraAsked = true;
            // The answer arrives in onRequestPermissionsResult, which opens the camera if access
            // was granted.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, SCAN_CAMERA_REQUEST_CODE);
        } else {
            startCamera();
        }
    }

    @Override
    public void onPause() {
        stopCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == SCAN_CAMERA_REQUEST_CODE) {
            // An empty result array, as for an interrupted request, is treated like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    void startCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            // Camera.open() returns null when there is no back-facing camera; that case and the
            // caught exception both leave mCamera null and end at the check below.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            // In use by another app, or no camera service
            e.printStackTrace();
        }
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        // Continuous focus is set only when it is listed as supported, because setParameters
        // throws on an unsupported value.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        mCamera.setParameters(parameters);
        // Read back after setParameters, so the decoder uses the size the camera will actually
        // deliver; that size decides how many bytes of each frame are luminance.
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        // Rotates only the on-screen preview; the bytes given to onPreviewFrame keep the sensor
        // orientation.
        mCamera.setDisplayOrientation(90);
        // If the surface was created before the camera opened, it is attached here; otherwise
        // surfaceCreated attaches it when it arrives.
        if (previewHolder != null) {
            surfaceCreated(previewHolder);
        }
        // The callback is registered before startPreview, so the first frames are already decoded.
        resumeScanning();
        mCamera.startPreview();
    }

    void stopCamera() {
        scanning = false;
        if (mCamera != null) {
            // The callback is removed before release, so no frame is delivered for a camera that
            // has been released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Re-arms decoding after a read. With no camera it does nothing, so an OK tapped after onPause
     * leaves scanning off until startCamera calls this again.
     */
    void resumeScanning() {
        if (mCamera != null) {
            scanning = true;
            mCamera.setPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames after a read, and null buffers, are skipped.
        if (!scanning || data == null) {
            return;
        }
        // An NV21 frame starts with a full-size luminance plane of width*height bytes, and the
        // source takes all of it, uncropped and unmirrored; for 640x480 that is the first 307200
        // bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight,
                0, 0, previewWidth, previewHeight, false);
        String code = null;
        try {
            // A frame with no readable QR code throws a ReaderException subclass, which leaves
            // code null.
            code = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // No readable code in this frame
        } finally {
            // Reset in finally, so no state from one attempt carries over to the next frame.
            reader.reset();
        }
        if (code != null) {
            // Both are switched off before onCode, so it runs once per read even if more frames
            // arrive; the OK in showScanFailure or a new startCamera re-arms them.
            scanning = false;
            camera.setPreviewCallback(null);
            // Surrounding whitespace is trimmed, so " 42 " is looked up as "42".
            onCode(code.trim());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept even without a camera, so startCamera can attach it later.
        previewHolder = holder;
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A size change needs no action, because decoding uses the camera's preview size, not the
     * view's.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Dropped so startCamera does not attach a surface that no longer exists.
        previewHolder = null;
    }

    /**
     * The code read is the bike's number: find that bike and check that it can be rented.
     */
    protected void onCode(final String code) {
        // The dialog stays up until one of the two listeners dismisses it.
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/bike";
        // The body is an empty object; the server returns a bikes list, and the match against the
        // scanned text is made here.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                try {
                    JSONArray bikes = response.optJSONArray("bikes");
                    // A missing bikes array runs no iteration and ends in the not-found message,
                    // the same as a code that matches no number.
                    for (int i = 0; bikes != null && i < bikes.length(); i++) {
                        JSONObject bike = bikes.getJSONObject(i);
                        // The comparison is exact and case-sensitive: "42" matches only a number
                        // of "42", not "042".
                        if (bike.getString("number").equals(code)) {
                            String id = bike.getString("id");
                            String tag = bike.getString("tag");
                            // The bike's tag and id are saved before the rental check, which also
                            // receives them along with the stored UserID ("0" if none) and the
                            // label.
                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor SPe = SP.edit();
                            SPe.putString("BikeTAG", tag);
                            SPe.putString("BikeID", id);
                            SPe.apply();

                            checkRentalAvailability(SP.getString("UserID", "0"), id, tag, bike.getString("label"));
                            // Returning here skips the failure dialog; scanning stays off, so
                            // nothing more is decoded while the rental check runs.
                            return;
                        }
                    }
                } catch (JSONException e) {
                    // A malformed bike entry ends the loop and falls through to the not-found
                    // message.
                    e.printStackTrace();
                }
                showScanFailure(getResources().getString(R.string.code_bike_not_found, code));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                // A network or HTTP error also ends in the failure dialog, so its OK resumes
                // scanning.
                showScanFailure(getResources().getString(R.string.code_connection_error));
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // NO_WRAP keeps the Base64 credentials on one line, as a header value needs.
                String auth = "Basic " + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };
        // 20 s timeout and zero retries, so the lookup is sent once.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ApiHelper.getRequestQueue(getContext()).add(jsonRequest);
    }

    /**
     * Tells the user why the code led nowhere; OK goes back to scanning.
     */
    void showScanFailure(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // After a failed lookup, only this OK re-arms decoding.
                resumeScanning();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setTitle(getResources().getString(R.string.code_rental_fail));
        dialog.setMessage(message);
        dialog.setIcon(R.drawable.alert_icon);
        dialog.show();
    }
}
