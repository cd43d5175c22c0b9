/*
 * Shows a five-page introduction slider and closes when the user taps skip. It builds an
 * android.resource URI for each page and chooses the Greek or English set from the device
 * language. Only the second page also varies with the stored project ID. The URIs are handed to
 * SliderImage as strings in page order.
 */
package gr.cytaza.bikesharing;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.custom.sliderimage.logic.SliderImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows a five-page introduction slider. The page language follows the device's locale and the
 * second page depends on the stored project.
 */
public class InfoSliderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_slider);
        SliderImage slider = (SliderImage)findViewById(R.id.slider);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Falls back to "0" when no project is stored, which leads to the generic second page.
        final String ProjectID = prefs.getString("ProjectID", "0");

        List<String> items = new ArrayList<>();
        Uri imageUri = null;
        Uri image2Uri = null;
        Uri image3Uri = null;
        Uri image4Uri = null;
        Uri image5Uri = null;
        // Only the language code "el" selects the Greek pictures, and every other locale gets
        // English.
        if(Locale.getDefault().getLanguage().equals("el")) {
            imageUri = Uri.parse("android.resource://gr.cytaza.bikesharing/" + R.drawable.info1_gr);
            // Project IDs 7, 8 and 12 each have their own second page, and any other ID gets the
            // generic one.
            if(ProjectID.equals("7")) {
                image2Uri = Uri.parse("android.resource://gr.cytaza.bikesharing/" + R.drawable.info2_volos_gr);
            }else if(ProjectID.equals("8")){
                image2Uri = Uri.parse("android.resource://gr.cytaza.bikesharing/" + R.drawable.info2_kalamaria_gr);
            }else if(ProjectID.equals("12")){
                image2Uri = Uri.parse("android.resource://gr.cytaza.bikesharing/" + R.drawable.info2_gunico_gr);
            }else{image2Uri = Uri.parse("android.resource://gr.cytaza.bikesharing/" + R.drawable.info2_gr);
            }
            image3Uri = Uri.parse("android.resource://gr.cytaza.bikesharing/" + R.drawable.info3_gr);
            image4Uri = Uri.parse("android.resource://gr.cytaza.bikesharing/" + R.drawable.info4_gr);
            image5Uri = Uri.parse("android.resource://gr.cytaza.bikesharing/" + R.drawable.info5_gr);
        }else{
            imageUri = Uri.parse("android.resource://gr.cytaza.bikesharing/" + R.drawable.info1_en);
            if(ProjectID.equals("7")) {
                image2Uri = Uri.parse("android.resource://gr.cytaza.bikesharing/" + R.drawable.info2_volos_en);
            }else if(ProjectID.equals("8")){
                image2Uri = Uri.parse("android.resource://gr.cytaza.bikesharing/" + R.drawable.info2_kalamaria_en);
            }else if(ProjectID.equals("12")){
                image2Uri = Uri.parse("android.resource://gr.cytaza.bikesharing/" + R.drawable.info2_gunico_en);
            }else{image2Uri = Uri.parse("android.resource://gr.cytaza.bikesharing/" + R.drawable.info2_en);
            }
            image3Uri = Uri.parse("android.resource://gr.cytaza.bikesharing/" + R.drawable.info3_en);
            image4Uri = Uri.parse("android.resource://gr.cytaza.bikesharing/" + R.drawable.info4_en);
            image5Uri = Uri.parse("android.resource://gr.cytaza.bikesharing/" + R.drawable.info5_en);

        }

        // String.valueOf turns each Uri into its text form, and the order of these adds sets the
        // page order.
        items.add(String.valueOf(imageUri));
        items.add(String.valueOf(image2Uri));
        items.add(String.valueOf(image3Uri));
        items.add(String.valueOf(image4Uri));
        items.add(String.valueOf(image5Uri));

        slider.setItems(items);
        TextView skip = findViewById(R.id.skip);

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the slider and returns to whichever screen started it.
                finish();
            }
        });

    }
}
