/*
 * Binds a list of PaymentItem entries to payment_method_item rows in a RecyclerView, each showing
 * an icon, a label and an optional shared offer text. Each row's container takes the item's
 * payment method id as its view id and forwards clicks to the single listener passed in, which can
 * tell methods apart by view.getId().
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.model.payment.PaymentItem;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;

class PaymentMethodAdapter extends RecyclerView.Adapter<PaymentMethodAdapter.PaymentMethodViewHolder> {

    Context context;
    /**
     * Held by reference, not copied; a caller that changes the list must notify the adapter
     * itself.
     */
    ArrayList<PaymentItem> paymentItems;

    String offerText;
    View.OnClickListener itemClickListener;

    public PaymentMethodAdapter(Context context, ArrayList<PaymentItem> paymentItems, String offerText, View.OnClickListener itemClickListener) {
        this.context = context;
        this.paymentItems = paymentItems;
        this.offerText = offerText;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(PaymentMethodViewHolder holder, final int position) {
        PaymentItem paymentItem = paymentItems.get(position);
        holder.iconView.setImageResource(paymentItem.getPaymentMethodIconResId());
        holder.textView.setText(paymentItem.getPaymentMethodTextResId());

        // One offer text is shared by all rows, and it appears only on items flagged for it and
        // only when it is not blank.
        if (paymentItem.isShowOffertext() && StringUtils.isNotBlank(offerText)) {
            holder.offerTextView.setVisibility(View.VISIBLE);
            holder.offerTextView.setText(offerText);
        } else
            holder.offerTextView.setVisibility(View.GONE);

        // Hides the divider under the last row; in a three-item list, only position 2 has none.
        holder.dividerView.setVisibility(position == paymentItems.size() - 1 ? View.GONE : View.VISIBLE);
        // The id is reset on every bind because recycled holders move between items. A null
        // listener makes taps do nothing.
        holder.containerView.setId(paymentItem.getPaymentMethodId());
        holder.containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onClick(view);
                }
            }
        });
    }

    @Override
    public PaymentMethodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's context rather than the parent's; the parent is used only
        // for layout parameters, without attaching.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.payment_method_item, parent, false);

        return new PaymentMethodViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return paymentItems.size();
    }

    class PaymentMethodViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView textView;
        TextView offerTextView;
        View dividerView;
        RelativeLayout containerView;

        public PaymentMethodViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.ivPaymentMethodIcon);
            textView = (TextView) itemView.findViewById(R.id.tvPaymentMethodText);
            offerTextView = (TextView) itemView.findViewById(R.id.tvPaymentMethodOfferText);
            dividerView = itemView.findViewById(R.id.bottomDiv);
            containerView = (RelativeLayout) itemView.findViewById(R.id.rlPaymentMethodParent);
        }
    }
}
