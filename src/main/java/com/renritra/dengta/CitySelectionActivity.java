/*
 * Shows a list of city names passed in by the caller and hands the tapped one back as the activity
 * result. The caller supplies one space-separated string in the "cities" extra. A tap returns the
 * name under "city" with RESULT_OK. The back key and onClickBack close without setting a result,
 * so the caller sees RESULT_CANCELED. Every exit slides out the same way.
 */
package com.renritra.dengta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class CitySelectionActivity extends Activity {
    private ListView cityList;
    private String[] arrCities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dengta_filter_city_selection);
        DengTaActivity.activityList.add(this);

        cityList = (ListView) findViewById(R.id.cities);
        // "cities" is the second field of a province_array entry; its cities are separated by spaces.
        arrCities = getIntent().getStringExtra("cities").trim().split(" +");
        // The rows are the extra trimmed and then split on runs of spaces, so " X  Y " gives two
        // rows rather than blank ones. An empty extra still gives one blank row.
        cityList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arrCities));

        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent();
                i.putExtra("city", arrCities[position]);
                setResult(RESULT_OK, i);
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
    }

    public void onClickBack(View v) {
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
