/*
 * Turns the list of Payments into rows showing date, time, order and amount. Each row has an arrow
 * that expands or collapses that row's order area. The list passed in is kept as the same object,
 * not copied.
 */
package gr.cytaza.bikesharing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PaymentsAdapter extends BaseAdapter {
    private List<Payments> payments = new ArrayList<>();
    private PaymentsActivity activity;
    /**
     * A single flag shared by every row; an arrow follows its own row's order area instead.
     */
    private int open = 0;

    public PaymentsAdapter(List<Payments> payments_, PaymentsActivity activity) {
        this.payments = payments_;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return payments.size();
    }

    @Override
    public Object getItem(int i) {
        return payments.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are just positions, so they do not stay stable when the list changes.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final View result;

        // A new row is inflated on every call and the recycled view passed in is ignored, so every
        // row starts with the layout's own order-area visibility.
        result = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.payments_adapter_item, viewGroup, false);

        Payments current = payments.get(i);
        // Amounts are stored in hundredths, so 1250 becomes 12.50. Formatting follows the default
        // locale, so the separator may be a comma. A non-numeric amount throws
        // NumberFormatException.
        String payment_amount = String.format("%.2f", (Float.parseFloat(current.getPaymentAmount())/100));

        TextView PaymentDate = result.findViewById(R.id.payment_date);
        PaymentDate.setText(current.getPaymentDate());

        TextView PaymentTime = result.findViewById(R.id.payment_time);
        PaymentTime.setText(current.getPaymentTime());

        TextView OrderID = result.findViewById(R.id.order);
        OrderID.setText(current.getPaymentOrder());

        TextView Amount = result.findViewById(R.id.amount);
        Amount.setText(payment_amount);

        final ImageView arrow_icon = result.findViewById(R.id.arrow_icon);
        arrow_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's current visibility decides the branch, so each arrow toggles only its
                // own order area and switches its icon between up and down to match.
                if(result.findViewById(R.id.order_area).getVisibility() != View.VISIBLE) {
                    open = 1;
                    LinearLayout area = result.findViewById(R.id.order_area);
                    area.setVisibility(View.VISIBLE);
                    arrow_icon.setImageDrawable(result.getResources().getDrawable(R.drawable.payment_arrow_up));
                } else {
                    open = 0;
                    LinearLayout area = result.findViewById(R.id.order_area);
                    area.setVisibility(View.GONE);
                    arrow_icon.setImageDrawable(result.getResources().getDrawable(R.drawable.payment_arrow_down));
                }
            }
        });

        return result;
    }
}
