/*
 * Presents year strings as bold, centered, white text tiles in a grid, recoloring each tile's
 * background when it is selected. onCreateViewHolder loads the normal and highlight colors into
 * fields and builds a CustomTextView, and onBindViewHolder only sets the text. The inner class
 * calls the presenter's setItemBackground, so all tiles share the latest loaded colors.
 */
package fenririo.adrama.presenter;

import fenririo.adrama.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;

public class YearPresenter extends Presenter {
    private int selectedColor = Color.WHITE;
    private int defaultColor = Color.WHITE;

    private void setItemBackground(TextView item, boolean selected) {
        item.setBackgroundColor(selected ? selectedColor : defaultColor);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        TextView textView = (TextView) viewHolder.view;

        // Items must be Strings; any other type throws ClassCastException here.
        textView.setText((String) item);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        defaultColor = ContextCompat.getColor(parent.getContext(), R.color.default_background);
        selectedColor = ContextCompat.getColor(parent.getContext(), R.color.primary);
        TextView item = new CustomTextView(parent.getContext());
        // A null typeface with BOLD makes the default font family bold.
        item.setTypeface(null, Typeface.BOLD);

        Resources resources = parent.getResources();
        int width = resources.getDimensionPixelSize(R.dimen.grid_item_width);
        int height = resources.getDimensionPixelSize(R.dimen.grid_item_height);
        item.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        item.setFocusable(true);
        item.setFocusableInTouchMode(true);
        item.setTextSize(24);
        item.setTextColor(Color.WHITE);
        item.setGravity(Gravity.CENTER);
        setItemBackground(item, false);
        return new ViewHolder(item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

    /**
     * It is declared non-static so setSelected can reach the enclosing presenter's colors; the
     * background changes before the superclass records the selection.
     */
    private class CustomTextView extends AppCompatTextView {
        public CustomTextView(Context context) {
            super(context);
        }

        @Override
        public void setSelected(boolean selected) {
            setItemBackground(this, selected);
            super.setSelected(selected);
        }
    }
}
