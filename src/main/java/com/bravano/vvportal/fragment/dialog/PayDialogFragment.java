/*
 * Shows a purchase summary of book, column, description and price in a dialog filled from the
 * fragment's arguments. The pay button forwards the identifying numbers, price and forAll flag to
 * the listener, then closes the dialog. All the data travels through the bundle built in
 * newInstance. onCreateView reads that bundle both for display and, later, inside the click
 * handler.
 */
package com.bravano.vvportal.fragment.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Tourism.aNKsMR4.R;
import com.bravano.vvportal.entity.ShareItem;

import java.util.ArrayList;

/** Shows the book, column, description and price; the choice to pay goes to the listener, which makes the purchase. */
public class PayDialogFragment extends DialogFragment {

    public interface PayDialogListener {
        void onPay(int categoryType, int groupId, int moduleId, int price, boolean forAll);
    }

    private PayDialogListener listener;

    public static PayDialogFragment newInstance(int categoryType, int groupId, int moduleId, int price, String description,
                                                String cover, String columnName, String bookName, boolean forAll,
                                                ArrayList<ShareItem> shareItems, ShareItem shareBook, String contentQuery,
                                                String recordType) {
        Bundle args = new Bundle();
        args.putInt("categoryType", categoryType);
        args.putInt("groupId", groupId);
        args.putInt("moduleId", moduleId);
        args.putInt("price", price);
        args.putString("description", description);
        args.putString("cover", cover);
        args.putString("columnName", columnName);
        args.putString("bookName", bookName);
        args.putBoolean("forAll", forAll);
        // ArrayList and ShareItem are both Serializable, which lets them go into the bundle
        // through putSerializable.
        args.putSerializable("shareItems", shareItems);
        args.putSerializable("shareBook", shareBook);
        args.putString("contentQuery", contentQuery);
        args.putString("recordType", recordType);
        PayDialogFragment fragment = new PayDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(PayDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Declared final so the click handler can read the same bundle when the button is pressed.
        final Bundle args = getArguments();
        // The views are filled before the handler is set; the price shows as the raw integer, e.g.
        // 1200 appears as 1200 with no currency or decimal point.
        View root = inflater.inflate(R.layout.dialog_pay, container, false);
        ((TextView) root.findViewById(R.id.tv_pay_book)).setText(args.getString("bookName"));
        ((TextView) root.findViewById(R.id.tv_pay_column)).setText(args.getString("columnName"));
        ((TextView) root.findViewById(R.id.tv_pay_description)).setText(args.getString("description"));
        ((TextView) root.findViewById(R.id.tv_pay_price)).setText(String.valueOf(args.getInt("price")));
        root.findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog does not pay by itself; it only passes the values on, and it closes
                // even when no listener is set.
                if (listener != null) {
                    listener.onPay(args.getInt("categoryType"), args.getInt("groupId"), args.getInt("moduleId"), args.getInt("price"),
                            args.getBoolean("forAll"));
                }
                dismiss();
            }
        });
        return root;
    }
}
