/*
 * Builds an AlertDialogFragment2 that shows store products as a list placed directly below the
 * message. create copies the products, sets the icon, title, message and buttons, and shows the
 * dialog. Once the views exist, onViewsReady inserts one ListView. Each row shows the title with
 * price and currency, and the two-line layout also shows the short description. A tap hands the
 * product and its position to the listener. selectedItem changes only through setSelectedItem.
 */
package premium.dialogs;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.monetizations.core.SkuItem;

import app.dialog.AlertDialogFragment2;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists store products under the message; tapping one hands it to the item selected listener.
 */
public class ProductPickerDialog extends AlertDialogFragment2 {

    public interface ItemSelectedListener {
        void onItemSelected(SkuItem item, int position);
    }

    /**
     * The adapter reads this list directly, so a list position is also an index into it.
     */
    final List<SkuItem> products = new ArrayList<>();
    ItemSelectedListener itemSelectedListener;
    SkuItem selectedItem;
    boolean secondaryLayout;

    /**
     * Builds and shows the picker. The button texts may be null for no button.
     */
    public static ProductPickerDialog create(FragmentActivity activity, List products, Object icon, String title, String message,
                                             String positiveText, String negativeText) {
        ProductPickerDialog dialog = new ProductPickerDialog();
        // A null product list leaves the picker empty instead of failing.
        if (products != null)
            dialog.products.addAll(products);
        // A non-null icon must be an Integer resource id, or the cast throws ClassCastException.
        if (icon != null)
            dialog.setIconResource((Integer) icon);
        dialog.setInputVisible(false);
        dialog.setTitle(title, false);
        dialog.setMessage(message, false);
        dialog.setPositiveButtonText(positiveText);
        dialog.setNegativeButtonText(negativeText);
        dialog.showDialog(activity);
        return dialog;
    }

    /**
     * The picker's billing button stands at the positive place, the close one at the negative.
     */
    public ProductPickerDialog setNegativeButton(String billingText, String closeText) {
        setPositiveButtonText(billingText);
        setNegativeButtonText(closeText);
        return this;
    }

    public ProductPickerDialog setItemSelectedListener(ItemSelectedListener listener) {
        this.itemSelectedListener = listener;
        return this;
    }

    /**
     * The secondary layout shows each product's description under its title.
     */
    public ProductPickerDialog setSecondaryLayout(boolean secondaryLayout) {
        this.secondaryLayout = secondaryLayout;
        return this;
    }

    public ProductPickerDialog setSelectedItem(SkuItem item) {
        this.selectedItem = item;
        return this;
    }

    public SkuItem getSelectedItem() {
        return selectedItem;
    }

    public boolean isDialogVisible() {
        // Needs the fragment flag, an existing Dialog and that Dialog actually showing, all three.
        return isDialogShowing() && getDialog() != null && getDialog().isShowing();
    }

    @Override
    protected void onViewsReady(View view) {
        super.onViewsReady(view);
        View message = getMessageView();
        // The tag marks the inserted list, so running this again adds no second list. With no
        // message view there is nowhere to anchor it.
        if (message == null || view.findViewWithTag(ProductPickerDialog.class) != null)
            return;
        ListView list = new ListView(getActivity());
        list.setTag(ProductPickerDialog.class);
        // The row layout is chosen when the list is built, so setSecondaryLayout after this has no
        // effect on it.
        int rowLayout = secondaryLayout ? android.R.layout.simple_list_item_2 : android.R.layout.simple_list_item_1;
        list.setAdapter(new ArrayAdapter<SkuItem>(getActivity(), rowLayout, android.R.id.text1, products) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                SkuItem item = getItem(position);
                // For price "4.99" and currency "EUR" the row reads "Title (4.99 EUR)". An empty
                // or null price leaves the title alone.
                String price = TextUtils.isEmpty(item.getDisplayablePrice()) ? "" : " (" + item.getDisplayablePrice() + " " + item.getCurrency() + ")";
                ((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle() + price);
                TextView description = row.findViewById(android.R.id.text2);
                // Only simple_list_item_2 has text2, so the one-line layout finds null here.
                if (description != null)
                    description.setText(item.getShortDescription());
                return row;
            }
        });
        list.setOnItemClickListener((parent, row, position, id) -> {
            if (itemSelectedListener != null)
                itemSelectedListener.onItemSelected(products.get(position), position);
        });
        ViewGroup parent = (ViewGroup) message.getParent();
        // The list goes right after the message: a message at child index 2 puts the list at index
        // 3.
        parent.addView(list, parent.indexOfChild(message) + 1,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
