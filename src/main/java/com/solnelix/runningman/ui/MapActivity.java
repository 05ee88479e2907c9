/*
 * Lists the places of one order, fetched from the server: either the consignee's location or the
 * pickup shops, chosen by the flag extra. onCreate binds an adapter to the shared places list,
 * shows a progress dialog and requests the order's shops with the login token. The callback hides
 * the dialog, fills places from the JSON and refreshes the list. place() turns one JSON object
 * into a two-line row: the name, then the address with coordinates.
 */
package com.solnelix.runningman.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.solnelix.runningman.R;
import com.solnelix.runningman.service.api.impl.OrderApiImpl;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单的地点：flag为1时显示收货人位置，为2时显示提货点，以列表列出名称、地址和经纬度
 */
public class MapActivity extends RequireLoginActivity {

    /**
     * Any flag other than 1, including 2, selects the pickup-shop view. A missing flag defaults to
     * 1.
     */
    private static final int FLAG_CONSIGNEE = 1;

    private ListView placeListView;
    private TextView emptyView;
    /**
     * The adapter and the request callback share this list. Rows are added in place and appear
     * only after notifyDataSetChanged.
     */
    private List<Map<String, String>> places = new ArrayList<>();
    private SimpleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        // A missing orderId becomes 0 and is still sent in the request.
        final int orderId = getIntent().getIntExtra("orderId", 0);
        final int flag = getIntent().getIntExtra("flag", FLAG_CONSIGNEE);
        actionBar.setTitle(flag == FLAG_CONSIGNEE ? "收货位置" : "提货点");

        placeListView = (ListView) findViewById(R.id.placeListView);
        adapter = new SimpleAdapter(this, places, android.R.layout.simple_list_item_2,
                new String[]{"name", "address"},
                new int[]{android.R.id.text1, android.R.id.text2});
        placeListView.setAdapter(adapter);
        // The empty view is added to the list's parent now. It becomes the list's empty view only
        // in the success callback, so a failed request never attaches it.
        emptyView = TextUtil.getEmptyView(this, "没有可显示的地点");
        ((ViewGroup) placeListView.getParent()).addView(emptyView);

        progressDialog.show();
        OrderApiImpl.getInstance().shops(app.getUserContext().getToken(), orderId,
                new RequestCallback(this) {

                    @Override
                    public void onFailure(Exception e) {
                        progressDialog.hide();
                        Toast.makeText(MapActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(Object obj) {
                        // The dialog is hidden before parsing, so a parse error still leaves the
                        // screen usable.
                        progressDialog.hide();
                        JSONObject result = (JSONObject) obj;
                        // A parse error stops filling but is only logged. Rows added before it
                        // stay, later shops are skipped, and the list still refreshes below.
                        try {
                            if (flag == FLAG_CONSIGNEE) {
                                places.add(place(result.getJSONObject("consignee"), "收货人"));
                            } else {
                                JSONArray shops = result.getJSONArray("shops");
                                for (int i = 0; i < shops.length(); i++) {
                                    JSONObject shop = shops.getJSONObject(i);
                                    // Each shop row is labelled with the shop's own name, while
                                    // the consignee row gets a fixed label.
                                    places.add(place(shop, shop.getString("name")));
                                }
                            }
                        } catch (Exception e) {
                            Log.i("rm", "解析地点失败:" + e.getMessage());
                        }
                        placeListView.setEmptyView(emptyView);
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * One row: the name, then the address with its latitude and longitude.
     */
    private Map<String, String> place(JSONObject o, String name) throws Exception {
        Map<String, String> place = new HashMap<>();
        place.put("name", name);
        // Example: address "A", latitude "30.1" and longitude "120.2" give "A" on the first line
        // and the coordinates on the second. A missing key makes getString throw JSONException,
        // which the caller's catch logs.
        place.put("address", String.format("%s\n纬度 %s，经度 %s", o.getString("address"),
                o.getString("latitude"), o.getString("longitude")));
        return place;
    }

    @Override
    public void onBackPressed() {
        back();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button and the back key both leave through back().
            back();
        }
        return super.onOptionsItemSelected(item);
    }
}
