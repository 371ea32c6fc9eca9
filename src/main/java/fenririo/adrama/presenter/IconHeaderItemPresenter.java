/*
 * Draws row headers as a text label taken from the row's HeaderItem, with the icon hidden. It
 * fades each header's opacity between an unselected level and fully opaque as its select level
 * changes.
 */
package fenririo.adrama.presenter;

import fenririo.adrama.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;

public class IconHeaderItemPresenter extends RowHeaderPresenter {
    private float unselectedAlpha;

    @Override
    protected void onSelectLevelChanged(ViewHolder viewHolder) {
        // This blends linearly over a level from 0 to 1; for example, with unselectedAlpha 0.5 and
        // level 0.4 the alpha is 0.5 + 0.4 * 0.5 = 0.7, and level 1 gives 1.
        viewHolder.view.setAlpha(unselectedAlpha + viewHolder.getSelectLevel() * (1.0f - unselectedAlpha));
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // Only ListRow items are accepted; any other type fails this cast.
        HeaderItem headerItem = ((ListRow) item).getHeaderItem();

        View rootView = viewHolder.view;
        rootView.setFocusable(true);
        rootView.findViewById(R.id.header_icon).setVisibility(View.GONE);
        TextView label = rootView.findViewById(R.id.header_label);
        label.setTextSize(23);
        label.setText(headerItem.getName());
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // With base and parent base both 1, the fraction comes back unscaled; it is stored for
        // onSelectLevelChanged.
        unselectedAlpha = parent.getResources().getFraction(R.fraction.lb_browse_header_unselect_alpha, 1, 1);
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.icon_header_item, null);
        rootView.setAlpha(unselectedAlpha);
        return new ViewHolder(rootView);
    }
}
