// Stand-in for net.rimoto:intl-phone-input's IntlPhoneInput (library not served by Maven Central):
// a row with the country calling code of the default region (Greece, "+30") and an EditText (its
// second child) the user types the number into. The checking and formatting are done by the served
// com.googlecode.libphonenumber: a number without "+" is read as a number of the default region.
package net.rimoto.intlphoneinput;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class IntlPhoneInput extends LinearLayout {

    private static final String DEFAULT_REGION = "GR";

    private final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
    private final EditText input;

    public IntlPhoneInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        TextView code = new TextView(context);
        code.setText("+" + util.getCountryCodeForRegion(DEFAULT_REGION));
        addView(code, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    /** True when the typed text is a valid phone number (of the default region unless it starts with "+"). */
    public boolean isValid() {
        return getNumber() != null;
    }

    /** The typed number in E.164 form (e.g. "+306912345678"), or null when it is not a valid number. */
    public String getNumber() {
        try {
            Phonenumber.PhoneNumber number = util.parse(input.getText().toString(), DEFAULT_REGION);
            return util.isValidNumber(number) ? util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164) : null;
        } catch (NumberParseException e) {
            return null;
        }
    }
}
