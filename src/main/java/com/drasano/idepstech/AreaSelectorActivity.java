package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

/**
 * Region list for registration. A pick returns RESULT_OK with "country_code" (the dialling code
 * from R.array.area_codes) and "country_name"; return leaves with RESULT_CANCELED.
 */
public class AreaSelectorActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStateBarShow(true);
        setContentView(R.layout.activity_area_selector);
        // The two arrays are in the same order, so a row's position indexes both.
        String[] areaNames = getResources().getStringArray(R.array.area_names);
        int[] areaCodes = getResources().getIntArray(R.array.area_codes);
        findViewById(R.id.btn_return).setOnClickListener(v -> finish());
        ListView listArea = findViewById(R.id.list_area);
        listArea.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, areaNames));
        listArea.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("country_code", areaCodes[position])
                    .putExtra("country_name", areaNames[position]));
            finish();
        });
    }
}
