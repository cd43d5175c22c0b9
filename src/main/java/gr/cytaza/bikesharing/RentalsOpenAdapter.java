/*
 * Builds one list row for each open rental, using the rentals_adapter_item layout. On every call,
 * getView inflates a new row and gives it a background by row parity. It hides the duration and
 * end-date sections and shows the complete-rental panel. The row's button swaps content_fragment
 * for a CompleteRentalActivity fragment that carries that rental's ID and bike label, and the
 * arrow icon expands or collapses the extra details. Rentals whose end station is not "-" also
 * show a destination, a duration turned from minutes into hours and minutes, and a cost turned
 * from hundredths into a two-decimal figure.
 */
package gr.cytaza.bikesharing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class RentalsOpenAdapter extends BaseAdapter
{
    private RentalsOpenActivity activity;
    private List<Rentals> rentals = new ArrayList<>();
    /**
     * Set to 1 when a row's details are expanded and 0 when collapsed; one field is shared by
     * every row, so it reflects only the most recent toggle.
     */
    private int open=0;

    /**
     * Keeps the caller's list itself rather than a copy, so the row count and contents follow that
     * list on the next refresh.
     */
    public RentalsOpenAdapter(List<Rentals> rentals, RentalsOpenActivity activity)
    {
        this.rentals=rentals;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return rentals.size();
    }

    @Override
    public Object getItem(int i) {
        return rentals.get(i);
    }

    /**
     * The position doubles as the id, so ids describe slots, not particular rentals.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        LayoutInflater inflater=LayoutInflater.from(parent.getContext());
        final View result = inflater.inflate(R.layout.rentals_adapter_item,parent,false);

        final Rentals item = (Rentals) getItem(position);

        // Even positions get rental_1 backgrounds and odd ones rental_2, so rows 0, 2, 4 share one
        // look and rows 1, 3, 5 the other.
        if(position%2 == 0)
        {
            ((LinearLayout)result.findViewById(R.id.rental)).setBackground(ContextCompat.getDrawable(result.getContext(), R.drawable.rental_1));
            ((LinearLayout)result.findViewById(R.id.complete_rental)).setBackground(ContextCompat.getDrawable(result.getContext(), R.drawable.rental_complete_1));
        }
        else
        {
            ((LinearLayout)result.findViewById(R.id.rental)).setBackground(ContextCompat.getDrawable(result.getContext(), R.drawable.rental_2));
            ((LinearLayout)result.findViewById(R.id.complete_rental)).setBackground(ContextCompat.getDrawable(result.getContext(), R.drawable.rental_complete_2));
        }

        ((LinearLayout)result.findViewById(R.id.duration_and_cost)).setVisibility(View.GONE);
        ((LinearLayout)result.findViewById(R.id.end_date_and_time)).setVisibility(View.GONE);
        ((LinearLayout)result.findViewById(R.id.complete_rental)).setVisibility(View.VISIBLE);

        ((Button)result.findViewById(R.id.btn_complete_rental)).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // Each click starts its own transaction, so repeated taps each push another
                // fragment.
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit,R.anim.pop_enter, R.anim.pop_exit);
                CompleteRentalActivity f = new CompleteRentalActivity();

                Bundle bundle = new Bundle();
                // The captured final item ties each button to the rental of its own row, not to
                // whichever row was drawn last.
                bundle.putString("rentalID",item.getRentalID());
                bundle.putString("BikeLabel",item.getBikeLabel());

                f.setArguments(bundle);

                // Adding to the back stack lets the back button return to this list.
                ft.replace(R.id.content_fragment, f).addToBackStack(null);
                ft.commit();

            }
        });

        final ImageView arrow_icon = result.findViewById(R.id.arrow_icon);

        arrow_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Any state other than VISIBLE, whether GONE or INVISIBLE, counts as collapsed, so
                // the first tap always expands the details.
                if(result.findViewById(R.id.extra_info).getVisibility() != View.VISIBLE)
                {
                    open=1;
                    ((LinearLayout) result.findViewById(R.id.extra_info)).setVisibility(View.VISIBLE);
                    arrow_icon.setImageDrawable(result.getResources().getDrawable(R.drawable.rental_arrow_up));
                }
                else
                {
                    open=0;
                    ((LinearLayout) result.findViewById(R.id.extra_info)).setVisibility(View.GONE);
                    arrow_icon.setImageDrawable(result.getResources().getDrawable(R.drawable.rental_arrow_down));
                }
            }
        });

        // An end station of "-" marks a rental with no end yet; in that case the destination,
        // duration and cost views are hidden instead of filled.
        if(!item.getEndStation().toString().equals("-"))
        {

            ((TextView)result.findViewById(R.id.general_date)).setText(item.getGeneralDate());
            ((TextView)result.findViewById(R.id.to_station)).setText(result.getResources().getString(R.string.code_to)+item.getEndStation());

            // Duration is given in minutes; render it as hours and minutes
            Integer time = Integer.parseInt(item.getDuration());
            // Example: 1 gives 1 plus the singular minute string, 60 gives the one-hour string, 61
            // gives one hour and 1 minute, and 135 gives 2 hours and 15 minutes. A duration that
            // is not an integer makes parseInt throw.
            String duration_text = "";

            if(time<60)
            {
                if(time==1)
                    duration_text = time+result.getResources().getString(R.string.code_minute);
                else
                    duration_text = time+result.getResources().getString(R.string.code_minutes);
            }
            else if(time<120)
            {
                // Between 60 and 119 minutes, the hour part is always one, so fixed one-hour
                // strings are used instead of a computed count.
                if(time%60==0)
                {
                    duration_text = result.getResources().getString(R.string.code_1_hour);
                }
                else
                {
                    if(time%60==1)
                        duration_text = result.getResources().getString(R.string.code_1_hour_and)+time%60+result.getResources().getString(R.string.code_minute);
                    else
                        duration_text = result.getResources().getString(R.string.code_1_hour_and)+time%60+result.getResources().getString(R.string.code_minutes);

                }
            }
            else
            {
                if(time%60==0)
                {
                    int hour = time/60;
                    duration_text = hour+result.getResources().getString(R.string.code_hours);
                }
                else
                {
                    if(time%60==1)
                    {
                        int hour = time/60;
                        duration_text = hour+result.getResources().getString(R.string.code_hours_and)+time%60+result.getResources().getString(R.string.code_minute);
                    }
                    else
                    {
                        int hour = time/60;
                        duration_text = hour+result.getResources().getString(R.string.code_hours_and)+time%60+result.getResources().getString(R.string.code_minutes);
                    }
                }
            }
            ((TextView)result.findViewById(R.id.duration)).setText(duration_text);
            // The cost is read as hundredths, so "250" becomes 2.50. Because the format uses the
            // default locale, the decimal separator may be a comma.
            String cost = String.format("%.2f", Float.parseFloat(item.getCost())/100);
            ((TextView)result.findViewById(R.id.cost)).setText(cost);
        }
        else
        {
            ((TextView)result.findViewById(R.id.to_station)).setVisibility(View.GONE);
            ((TextView)result.findViewById(R.id.duration)).setVisibility(View.GONE);
            ((TextView)result.findViewById(R.id.cost)).setVisibility(View.GONE);
        }


        ((TextView)result.findViewById(R.id.from_station)).setText(result.getResources().getString(R.string.code_from)+item.getStartStation());
        ((TextView)result.findViewById(R.id.bike_label)).setText(result.getResources().getString(R.string.code_bicycle)+item.getBikeLabel());
        ((TextView)result.findViewById(R.id.start_date)).setText(item.getStartDate());
        ((TextView)result.findViewById(R.id.start_time)).setText(item.getStartTime());
        ((TextView)result.findViewById(R.id.end_date)).setText(item.getEndDate());
        ((TextView)result.findViewById(R.id.end_time)).setText(item.getEndTime());

        // The row is not cached, so whenever the list asks for this position again, the row is
        // rebuilt and its details and arrow return to the layout's defaults.
        return result;
    }


}
