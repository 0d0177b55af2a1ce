package com.drasano.idepstech.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Plain single-choice picker over a list of strings; a tap on a row selects it.
 */
public class WheelView extends ListView {
    private int selection;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_SINGLE);
    }

    /**
     * May come before setItems. Out of range values are clamped (-1, "not found", keeps the first).
     */
    public void setSeletion(int position) {
        selection = position;
        if (getCount() > 0) {
            setItemChecked(Math.max(0, Math.min(position, getCount() - 1)), true);
        }
    }

    public void setItems(List<String> list) {
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, list));
        setSeletion(selection);
    }

    public int getSeletedIndex() {
        return getCheckedItemPosition();
    }

    public String getSeletedItem() {
        return (String) getItemAtPosition(getCheckedItemPosition());
    }

    public void setOnWheelViewListener(final OnWheelViewListener listener) {
        setOnItemClickListener((parent, view, position, id) -> listener.onSelected(position, getSeletedItem()));
    }

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }
}
