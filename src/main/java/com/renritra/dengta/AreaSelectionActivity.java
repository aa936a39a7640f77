/*
 * Shows the provinces from R.array.province_array as a list and returns the chosen area to the
 * caller under the "area" extra. Each array entry is either a bare name or "name,cities". Bare
 * names are returned at once, while entries with cities open the city picker for a result. A
 * successful city result is forwarded as the area, which closes both screens together. The all
 * control returns "全部", and the back paths finish without a result.
 */
package com.renritra.dengta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AreaSelectionActivity extends Activity {
    private ListView provinceList;
    private String[] arrProvinces;
    /**
     * This request code lets onActivityResult recognise the city picker's reply.
     */
    private final int GET_CITIES=1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dengta_filter_area_selection);
        DengTaActivity.activityList.add(this);

        provinceList = (ListView) findViewById(R.id.provinces );
        arrProvinces = getResources().getStringArray(R.array.province_array);

        List <Map<String,Object>> mList = new ArrayList <Map<String,Object>> ();
        // Only title1 and title2 are bound to views; title3 rides along in the row map so the
        // click handler can read the city list.
        String mFrom[] = {"title1","title2"};
        int mTo[] = {R.id.title1,R.id.title2};
        for(int i=0; i<arrProvinces.length ; i++) {
            Map <String,Object> mMap = new HashMap<String, Object>();
            // For "name,cities" the name is the text before the first comma, and title3 gets only
            // the second comma-separated piece, so any text after a second comma is dropped.
            mMap.put("title1",arrProvinces[i].split(",")[0]);
            if(arrProvinces[i].split(",").length > 1) { 
                // ">" marks rows that lead to a city list, while a blank keeps that column empty
                // for rows that return directly.
                mMap.put("title2",">");
                mMap.put("title3",arrProvinces[i].split(",")[1]);
            } else {
                mMap.put("title2"," ");
                mMap.put("title3","");
            }
            mList.add(mMap);
        }           

        SimpleAdapter mAdapter = new SimpleAdapter(this,mList, R.layout.province_list, mFrom,mTo);
        provinceList.setAdapter(mAdapter);

        provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener (){
            @Override
            public void onItemClick(AdapterView <?> parent, View view, int position, long id) {
                @SuppressWarnings("unchecked")
                HashMap <String,Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
                String province = map.get("title1").toString();
                String cities = map.get("title3").toString();
                // An entry whose city text is empty or only whitespace selects the province
                // itself.
                if(cities.trim().length()==0) {
                    Intent i = new Intent(); 
                    i.putExtra("area", province);
                    setResult(RESULT_OK, i);
                    finish();
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                } else {
                    // The picker is started by action string rather than by class, and it receives
                    // the raw city text under "cities".
                    Intent i = new Intent("com.renritra.dengta.CitySelectionActivity");
                    i.putExtra("cities",cities);
                    startActivityForResult(i,GET_CITIES);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled city picker is ignored, leaving this list open for another choice.
        if (resultCode == RESULT_OK) {
            switch(requestCode) {
            case GET_CITIES:
                Intent i = new Intent(); 
                // The picker's "city" extra is renamed to "area" so the caller reads one key for
                // both levels.
                i.putExtra("area", data.getStringExtra("city"));
                setResult(RESULT_OK, i);
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            break;
            }
        }
    }
        
    
    public void onClickAll(View v) {
		Intent i = new Intent();
		i.putExtra("area", "全部");
		setResult(Activity.RESULT_OK, i);
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
    
    
    /**
     * There is no setResult call here, so the caller gets RESULT_CANCELED.
     */
    public void onClickBack(View v) {
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    
    /**
     * Key down, android key down listener
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Consuming the back key applies the right-slide transition and skips the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
