/*
 * Wraps a WheelView picker over a list of strings that starts at index curId; callers read the
 * chosen index or text back from the wheel with getSelectId and getItemName. initData runs in the
 * constructor and needs wheelView, which initView assigns.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

import java.util.List;

public class SelectorDialog extends AbsDialog {

    private List<String> list;
    private WheelView wheelView;
    private int curId;


    public SelectorDialog(@NonNull Context mContext,List<String> list,int curId) {
        super(mContext, R.layout.view_dialog_setting);
        this.list = list;
        this.curId = curId;

        initData();
    }

    @Override
    protected void initView(Context context) {

        wheelView = findViewById(R.id.selector);



    }

    private void initData() {

        // The start index is set before the items are handed to the wheel.
        wheelView.setSeletion(curId);
        wheelView.setItems(list);
        wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // Selections are only logged here; the results are read back on demand.
                Log.d("ddlog", "selectedIndex: " + selectedIndex + ", item: " + item);
            }
        });

    }

    public int getSelectId(){
        return wheelView.getSeletedIndex();
    }

    public String getItemName() {
        return wheelView.getSeletedItem();
    }
}
