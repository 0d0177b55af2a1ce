package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

/**
 * Region list for registration. A pick returns RESULT_OK with "country_code" (the dialling code
 * from R.array.area_codes) and "country_name"; return leaves with RESULT_CANCELED.
 */
public class AreaSelectorActivity extends BaseActivity {
    private String[] areaNames;
    private int[] areaCodes;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStateBarShow(true);
        setContentView(R.layout.activity_area_selector);
        // The two arrays are in the same order, so a row's position indexes both.
        areaNames = getResources().getStringArray(R.array.area_names);
        areaCodes = getResources().getIntArray(R.array.area_codes);
        findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        ListView listArea = findViewById(R.id.list_area);
        listArea.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, areaNames));
        listArea.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < 0 || position >= areaCodes.length) {
                    return;
                }
                Intent data = new Intent();
                data.putExtra("country_code", areaCodes[position]);
                data.putExtra("country_name", areaNames[position]);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
