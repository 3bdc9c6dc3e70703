/*
 * Shows a grid of promoted apps fetched as JSON from a server, keeping the first entry apart for
 * the install button. onCreate wires the buttons and loads an interstitial ad, then addSplashData
 * picks a data source: the static lists still filled by an earlier fetch, a fresh GetAppDataList
 * request when online, or the Gson copy in default SharedPreferences when offline. GetAppDataList
 * parses the response on the main thread, refills both static lists, caches them and rebuilds the
 * grid adapter. NetworkChangeReceiver is registered in addSplashData and unregistered in
 * onDestroy. When connectivity returns and the grid list is still empty, it schedules a delayed
 * refetch through isAvailable.
 */
package com.calvatia.ringing.flashlight.myapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calvatia.ringing.flashlight.R;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceActivity extends Activity {

    private GridView imgGrid;
    private MyAppListAdapter myAppListAdapter;
    private NativeAd nativeAd;

    /**
     * SharedPreferences key under which AddData stores, and GetData reads, the JSON form of the
     * app list.
     */
    public static String STORE_APPLIST = "applistmain";

    private ProgressDialog progressDialog;

    /**
     * Entries from index 1 onward of the server response, shown in the grid. Being static, they
     * outlive this activity, so a later instance can show them without a new request.
     */
    public static ArrayList<DataAppList> dataAppLists = new ArrayList<DataAppList>();
    /**
     * Holds only the response's first entry; the install button opens its link.
     */
    public static ArrayList<DataAppList> dataAppListsinstall = new ArrayList<DataAppList>();
    private InterstitialAd mInterstitialAd;

    private Animation animFade;
    /**
     * Set true once a non-null response arrives. The delayed retry in isAvailable refetches only
     * while it is false.
     */
    boolean PostCall = false;

    /**
     * JSON keys read by onPostExecute: the array under "data", then these fields of each element.
     */
    static String TAG_DATA = "data";
    static String TAG_NAME = "name";
    static String TAG_LINK = "link";
    static String TAG_ICON = "icon";
    static String TAG_INSTALL = "install_btn";
    BroadcastReceiver networkChangeReceiver;
    private String newVersion;
    boolean check = false;
    private TextView install;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_main);

       install = (TextView) findViewById(R.id.install);

        imgGrid = (GridView) findViewById(R.id.imgGrid);

        install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Glob.isOnline(ServiceActivity.this))
                {
                    try {
                        // After an offline start this list is empty, so get(0) throws and the
                        // catch shows the toast instead of opening a link.
                        String st =dataAppListsinstall.get(0).getApp_Link();

                        Uri uri = Uri.parse(st);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(ServiceActivity.this, "Start Internet Connection..", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        progressDialog = new ProgressDialog(this);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(Glob.Interstitial);

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);

        addSplashData(); // shows the app list from memory, otherwise loads it from the server or from SharedPreferences

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), AdRemove.class));
            }
        });


    }


    @Override
    protected void onDestroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        // Registration happens unconditionally at the end of addSplashData during onCreate, so the
        // receiver is registered by the time the activity is destroyed.
        unregisterReceiver(networkChangeReceiver);
        super.onDestroy();
    }

    private void addSplashData() {


        check = true;
        try {
            // A non-empty static list means an earlier fetch in this process already parsed the
            // response, so no request is made.
            if (dataAppLists.size() != 0) {
                setFirstAdapter(this);


            }else {
                try {
                    if (Glob.isOnline(this)) {
                        new GetAppDataList(Glob.app_data_service, this).execute();
                    } else {
                        PostCall = false;
                        // GetData returns null when nothing was ever cached, in which case the
                        // grid stays without an adapter.
                        if (GetData(this, STORE_APPLIST) != null) {
                            setSecondAdapter(this);
                        }
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registered whichever branch ran above, so a failed or offline first load can still be
        // retried once the network comes back.
        networkChangeReceiver = new NetworkChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    /**
     * Sizes the grid so it needs no scrolling of its own. Only the first child is measured, so
     * every row is taken to be that tall. An empty adapter leaves the height as it is.
     */
    public static void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null || listAdapter.isEmpty()) {
            return;
        }

        int totalHeight = 0;
        int items = listAdapter.getCount();
        int rows = 0;

        // Only this one measured item sets the row height, so rows taller than the first are
        // clipped.
        View listItem = listAdapter.getView(0, null, gridView);
        listItem.measure(0, 0);
        totalHeight = listItem.getMeasuredHeight();

        float x = 1;
        if (items > columns) {
            // Integer division happens before the float conversion. With 7 items in 3 columns, x
            // is 2, rows becomes 3 and the height is three item heights. With 7 items in 1 column,
            // x is 7, and since 7 % 1 is 0, rows stays 7.
            x = items / columns;
            rows = (int) (x + 1);
            if (items % columns == 0)
                rows = (int) (x);
            totalHeight *= rows;
        }

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight;
        gridView.setLayoutParams(params);
        System.out.println("CK Height-" + totalHeight);

    }

    void setFirstAdapter(Context context) {


        myAppListAdapter = new MyAppListAdapter(context, dataAppLists);
        imgGrid.setAdapter(myAppListAdapter);
        setGridViewHeightBasedOnChildren(imgGrid, 1);

    }

    void setSecondAdapter(Context context) {

        // Reads the cache a second time rather than reusing the list checked by the caller. The
        // adapter gets whichever list AddData wrote last.
        myAppListAdapter = new MyAppListAdapter(context, GetData(this, STORE_APPLIST));
        imgGrid.setAdapter(myAppListAdapter);
        setGridViewHeightBasedOnChildren(imgGrid, 1);

    }


    @Override
    public void onBackPressed() {

        // Back never finishes this activity directly; it always opens AdRemove, the same as the
        // back view.
        startActivity(new Intent(getApplicationContext(), AdRemove.class));
    }


    public void isAvailable(final Context context) {

        System.out.println("DD-okok");
        final Handler handler = new Handler();
        // The 4000 ms delay lets a request already in flight finish first. PostCall and the
        // empty-list check then skip a duplicate fetch.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!PostCall) {
                    if (Glob.isOnline(ServiceActivity.this)) {
                        try {
                            if (dataAppLists.size() == 0) {
                                new GetAppDataList(Glob.app_data_service, context).execute();
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }, 4000);


    }


    void AddData(Context context, ArrayList<DataAppList> _dataAppList, String _Name) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        Gson gson = new Gson();
        // Serializes the whole list, and putString under the same key replaces any earlier value.
        // commit writes synchronously before returning.
        String json = gson.toJson(_dataAppList);
        editor.putString(_Name, json);
        editor.commit();
    }


    public static ArrayList<DataAppList> GetData(Context context, String _Name) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Gson gson = new Gson();
        String json = prefs.getString(_Name, null);
        Type type = new TypeToken<ArrayList<DataAppList>>() {
        }.getType();
        // With no stored string, json is null and Gson returns null rather than an empty list.
        ArrayList<DataAppList> _filters = gson.fromJson(json, type);

        return _filters;
    }

    public class NetworkChangeReceiver extends BroadcastReceiver {
        boolean firstBroadcast = true;

        @Override
        public void onReceive(final Context context, final Intent intent) {

            Log.d("Network Available ", "Flag No 11");

            // Only the first broadcast this receiver gets after registration takes this branch.
            if (firstBroadcast) {
                firstBroadcast = false;
                check = true;
                Log.d("Network Available ", "Flag No 22");
            }

            final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);


            // A device may lack either network type (a Wi-Fi-only tablet has no mobile info).
            if ((wifi != null && wifi.isAvailable()) || (mobile != null && mobile.isAvailable())) {

                Log.d("Network Available ", "Flag No 1");

                if (Glob.isOnline(ServiceActivity.this)) {
                    Log.d("Network Available ", "Flag No 2");
                    // isAvailable only schedules the retry. PostCall is reset here, before the
                    // delayed check runs, so the retry can fire unless a response arrives in the
                    // meantime.
                    isAvailable(context);
                    check = false;
                    PostCall = false;
                }

            }
        }
    }


    /**
     * Fetches the app list off the main thread via JSONParser. It must be started on the main
     * thread, since onPreExecute and onPostExecute touch the static lists and the grid.
     */
    private class GetAppDataList extends AsyncTask<String, String, JSONObject> {

        String AppUrl;
        Context context;
        JSONArray app_JSONArray = new JSONArray();

        GetAppDataList(String appurl, Context context) {
            this.AppUrl = appurl;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // dataAppLists is emptied here, so a retry queued meanwhile sees it empty; onPostExecute
            // empties both lists again before filling them.
            dataAppLists.clear();
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            JSONParser jParser = new JSONParser();
            JSONObject json = jParser.getJSONFromUrl(AppUrl);
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            if (json != null) {
                // A null result leaves PostCall false and the lists empty, so the next
                // connectivity broadcast can retry.
                PostCall = true;

                try {
                    app_JSONArray = json.getJSONArray(TAG_DATA);
                    // Each response replaces the lists, so a second fetch does not stack entries.
                    dataAppLists.clear();
                    dataAppListsinstall.clear();

                    for (int d = 0; d < app_JSONArray.length(); d++) {

                        DataAppList _dataAppList = new DataAppList();

                        JSONObject c = app_JSONArray.getJSONObject(d);
                        String AppName = c.getString(TAG_NAME);
                        String AppLink = c.getString(TAG_LINK);
                        String AppIcon = c.getString(TAG_ICON);
                        String Appinstall = c.getString( TAG_INSTALL);

                        _dataAppList.setApp_Name(AppName);
                        _dataAppList.setApp_Link(AppLink);
                        _dataAppList.setApp_ImageLink(AppIcon);
                        _dataAppList.setApp_Install(Appinstall);


                        // d starts at 0, so only the first element goes to the install list. For a
                        // 5-element array, the install list gets 1 entry and the grid gets 4.
                        if(d<=0)
                        {
                            dataAppListsinstall.add(_dataAppList);
                            // AddData runs on every pass and each call overwrites STORE_APPLIST.
                            // With two or more elements the cache ends up holding the grid list;
                            // with exactly one it holds the install entry.
                            AddData(context, dataAppListsinstall, STORE_APPLIST);


                        }

                        else if(d>0){
                            dataAppLists.add(_dataAppList);
                            AddData(context, dataAppLists, STORE_APPLIST);
                        }

                    }

                    // Also runs for an empty "data" array. The adapter is then empty, and
                    // setGridViewHeightBasedOnChildren leaves the height as it was.
                    setFirstAdapter(context);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


    }


}
