/*
 * Builds and shows a bottom-sheet menu: a card holding a scrollable column of centred text rows,
 * plus a separate cancel row. The Builder constructor inflates the layout and creates the dialog.
 * The setters record settings or style the card. show() turns the collected ItemBean entries into
 * rows, attaches the layout, shows the dialog and wires the cancel row. Row clicks go to the
 * OnItemClickListener and close the sheet, while the dismiss listener runs only from the cancel
 * row.
 */
package com.welrarix.xingyao;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import androidx.core.content.ContextCompat;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.welrarix.xingyao.widget.ItemTextView;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetListDialog extends BottomSheetDialog {

    /**
     * Truncates the converted value, so 40 dp at density 2.75 becomes 110 px.
     */
    private static int dpToPx(final Context context, final int n) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                n, context.getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Private, so instances come only from Builder.
     */
    private BottomSheetListDialog(Context context) {
        super(context);
    }

    /**
     * index counts from zero in addItem order; menuItem is the added ItemBean, with its text just
     * reset from the row's text.
     */
    public interface OnItemClickListener {
        /**
         * 菜单项被点击后调用的回调
         */
        void onItemClick(int index, BottomSheetListDialog.ItemBean menuItem);
    }

    public static class Builder {
        private RoundCornerTextView cancelView;
        private Context context;
        private LinearLayout contentView;
        private BottomSheetListDialog.OnItemClickListener itemClickListener;
        private DialogInterface.OnDismissListener dismissListener;
        /**
         * Text size in sp for addItem rows; header rows use each ItemBean's own textSize instead.
         */
        private int itemTextSize = 16;
        /**
         * A negative value leaves the scroll view's height uncapped; show() applies it only when
         * it is zero or more.
         */
        private int maxHeight = -1;
        /**
         * Height in dp for every row, the cancel row included.
         */
        private int itemHeight = 40;
        private boolean cancelHidden;
        private List<ItemBean> items = new ArrayList<>();
        private List<ItemBean> headerItems = new ArrayList<>();
        private BottomSheetDialog dialog;
        private CardView cardView;

        public Builder(Context context) {
            this.context = context;
            this.dialog = new BottomSheetListDialog(context);
            contentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.items_dialog, null);
            cancelView = contentView.findViewById(R.id.tv_cancel);
            cardView = contentView.findViewById(R.id.card);
        }

        public Builder setCornerRadius(float cornerRadius) {
            // The card gets the converted radius as a float, while the cancel view's setCorner
            // gets it truncated to int.
            float radiusPx = AliasUtil.dpToPx(context, cornerRadius);
            cardView.setRadius(radiusPx);
            cancelView.setCorner((int) radiusPx);
            return this;
        }

        public Builder setItemHeight(int height) {
            this.itemHeight = height;
            return this;
        }

        public Builder addItem(CharSequence name) {
            this.addItem(name, null, null, 0);
            return this;
        }

        /**
         * textColor is later passed to ContextCompat.getColor, so it must be a color resource id;
         * 0 keeps the ItemBean default of black. tag also becomes the row view's tag.
         */
        public Builder addItem(CharSequence name, String tag, Object extra, int textColor) {
            ItemBean itemBean = new ItemBean();
            itemBean.setText(name);
            itemBean.setExtra(extra);
            itemBean.setTag(tag);
            if (textColor != 0) itemBean.setTextColor(textColor);
            items.add(itemBean);
            return this;
        }

        public Builder setOnItemClickListener(BottomSheetListDialog.OnItemClickListener listener) {
            this.itemClickListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }


        public Builder show() {
            // With no items the container stays empty and only the cancel row shows.
            if (items.size() > 0) {
                MaxScorllView scrollView = contentView.findViewById(R.id.maxScorllView);
                if (maxHeight > -1) scrollView.setMaxHeight(maxHeight);
                LinearLayout layout = contentView.findViewById(R.id.layout_container);
                // Header rows come first, get no click listener and are not counted in the index
                // passed to the listener.
                for (int i = 0; i < headerItems.size(); i++) {
                    final ItemBean item = headerItems.get(i);
                    final ItemTextView textView = new ItemTextView(context);
                    textView.setText(item.text);
                    textView.setTextColor(ContextCompat.getColor(context, item.getTextColor()));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.height = BottomSheetListDialog.dpToPx(context, itemHeight);
                    textView.setLayoutParams(layoutParams);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTextSize());
                    layout.addView(textView);
                }
                for (int i = 0; i < items.size(); i++) {
                    final ItemBean item = items.get(i);
                    final int position = i;
                    final ItemTextView textView = new ItemTextView(context);
                    textView.setText(item.text);
                    textView.setTag(item.getTag());
                    textView.setTextColor(ContextCompat.getColor(context, item.textColor));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.height = BottomSheetListDialog.dpToPx(context, itemHeight);
                    textView.setLayoutParams(layoutParams);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, itemTextSize);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (itemClickListener != null) {
                                // Copying the text back as a String drops any styling spans of the
                                // original CharSequence before the listener sees it.
                                item.setText(textView.getText().toString());
                                itemClickListener.onItemClick(position, item);
                            }
                            // Runs with or without a listener, so any row click closes the sheet,
                            // and it does so without calling the dismiss listener.
                            dialog.dismiss();
                        }
                    });
                    layout.addView(textView);
                }
            }
            if (cancelHidden) cancelView.setVisibility(View.GONE);
            dialog.setContentView(this.contentView);
            // Back presses and outside touches no longer close the sheet, leaving the rows and the
            // cancel row as the only ways out.
            dialog.setCancelable(false);
            // Once shown, the sheet's container (the content view's parent, set by setContentView)
            // is made transparent so only the card's own shape shows.
            dialog.show();
            ((View) contentView.getParent()).setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));

            ViewGroup.LayoutParams cancelViewLayoutParams = cancelView.getLayoutParams();
            cancelViewLayoutParams.height = BottomSheetListDialog.dpToPx(context, itemHeight);
            cancelView.setLayoutParams(cancelViewLayoutParams);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Called by hand before dismissing, because the listener is never registered
                    // on the dialog itself.
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            return this;
        }
    }

    public static class ItemBean {
        private Object extra;
        private CharSequence text;
        /**
         * Holds a color resource id, not an ARGB value.
         */
        private int textColor = android.R.color.black;
        private String tag;
        /**
         * Size in sp, read only when the item is drawn as a header row.
         */
        private int textSize = 16;

        public int getTextSize() {
            return textSize;
        }

        @Override
        public String toString() {
            // Prints extra under the label t and leaves out tag and textSize.
            return "ItemBean{" +
                    "name='" + text + '\'' +
                    ", textColor=" + textColor +
                    ", t=" + extra +
                    '}';
        }

        public String getTag() {
            return tag;
        }

        public int getTextColor() {
            return textColor;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public void setText(CharSequence text) {
            this.text = text;
        }

        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }

        public void setExtra(Object extra) {
            this.extra = extra;
        }
    }
}
