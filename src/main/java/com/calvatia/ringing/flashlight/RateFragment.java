/*
 * Shows a rate button that opens this app's store page and a grid of app entries fetched as JSON
 * from a service URL, with banner and interstitial ads. onCreateView builds the views and calls
 * addSplashData. That call binds the grid to the static dataAppLists when it is filled. Otherwise
 * it starts a GetAppDataList fetch when online, or falls back to the copy saved in default shared
 * preferences. It then registers NetworkChangeReceiver. When a network comes back, the receiver
 * calls isAvailable, which refetches four seconds later unless a fetch already succeeded, as
 * PostCall records. A successful fetch saves the list with Gson and rebinds the grid.
 */
package com.calvatia.ringing.flashlight;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calvatia.ringing.flashlight.myapp.DataAppList;
import com.calvatia.ringing.flashlight.myapp.Glob;
import com.calvatia.ringing.flashlight.myapp.JSONParser;
import com.calvatia.ringing.flashlight.myapp.MyAppListAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateFragment extends Fragment {

    private View view;
    private ImageView ratenow;
    /**
     * Loaded in onCreateView and loaded again each time a shown ad is closed, so a later show has
     * an ad ready.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Shown by AdShow while it waits and dismissed both there and in onDestroyView.
     */
    private ProgressDialog progressDialog;

    private MyAppListAdapter myAppListAdapter;
    private GridView grid;

    /**
     * Registered in addSplashData and unregistered in onDestroyView, so every onCreateView must
     * reach addSplashData before the view is destroyed.
     */
    BroadcastReceiver networkChangeReceiver;
    /**
     * True once a fetch has returned non-null JSON; it blocks the delayed refetch in isAvailable
     * until NetworkChangeReceiver resets it.
     */
    boolean PostCall = false;
    /**
     * Set true by addSplashData and by the receiver's first broadcast, and set false after a
     * broadcast that finds the device online.
     */
    boolean check = false;

    /**
     * Static, so a fetched list outlives this fragment and a recreated fragment binds it at once
     * without fetching; each fetch clears it first.
     */
    public static ArrayList<DataAppList> dataAppLists = new ArrayList<DataAppList>();

    /**
     * Keys read from each object of the "data" array in GetAppDataList.onPostExecute.
     */
    static String TAG_NAME = "app_name";
    static String TAG_ICON = "app_icon";
    static String TAG_DATA ="data";
    static String TAG_LINK = "app_link";
    static String TAG_ACCOUNT_LINK ="account_link";
    /**
     * Shared-preferences key under which AddData stores the list as Gson JSON and GetData reads it
     * back.
     */
    public static String STORE_APPLIST="applistmain";

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.rate_fragment, container, false);
        Glob.loadGoogleBanner(getActivity(), (RelativeLayout) view.findViewById(R.id.adView));
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(Glob.Interstitial);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        progressDialog=new ProgressDialog(getActivity());

        ratenow = (ImageView) view.findViewById(R.id.ratenow);
        Animation animShake = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out);
        ratenow.startAnimation(animShake);
        ratenow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rate();
            }
        });


        grid = (GridView) view.findViewById(R.id.grid);
        // Runs after grid is found, because each of its paths may set an adapter on grid.
        addSplashData();
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {



                if (Glob.isOnline(getActivity())) {
                    try {
                        // The entry is looked up by grid position in the list the grid shows: the
                        // stored copy while dataAppLists is empty. Any failure here, a null link or
                        // no app able to open the URI, ends in the same toast.
                        String st = (dataAppLists.isEmpty() ? GetData(getActivity(), STORE_APPLIST) : dataAppLists).get(position).getApp_Link();
                        Uri uri = Uri.parse(st);


                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);

                    } catch (Exception er) {

                        Toast.makeText(getActivity(), "Start Internet Connection..", Toast.LENGTH_SHORT).show();

                    }

                }
            }

        });


        // The interstitial is shown only when online and already loaded; otherwise another load is
        // requested.
        if (Glob.isOnline(getActivity())) {
            if (mInterstitialAd.isLoaded() && mInterstitialAd != null) {
                // AdShow shows the dialog, waits 1.1 s and then shows the ad, so the listener set
                // on the next line is in place before show runs on the main thread.
                new AdShow().execute();
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                });
            } else {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registerReceiver call in addSplashData; an unregistered or already
        // removed receiver makes this call throw.
        getActivity().unregisterReceiver(networkChangeReceiver);
        progressDialog.dismiss();
        super.onDestroyView();
    }

    private void rate() {
        if (Glob.isOnline(getActivity())) {
            // The market: scheme opens the store app, and the flags keep it out of this task's
            // history and in a separate document task.
            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
            }
        } else {
            Toast.makeText(getActivity(), "No Internet Conection Available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts to a Handler on the calling thread's looper, the main thread when called from the
     * receiver. After 4000 ms it fetches only if no fetch has succeeded yet, the fragment is still
     * attached, the device is online and the shared list is empty.
     */
    public void isAvailable(final Context context) {

        System.out.println("DD-okok");
        Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The fragment may have been left within the delay.
                if (!PostCall && isAdded()) {
                    if (Glob.isOnline(getActivity())) {
                        try {
                            // Any exception from starting the task is swallowed, so a failed start
                            // leaves the list empty for the next broadcast to retry.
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

    private void addSplashData(){
        check = true;
        // There are three paths: an already filled static list is bound directly, an empty one is
        // fetched when online, and when offline the saved copy is bound if one exists.
        if (dataAppLists.size() == 0) {
            if (Glob.isOnline(getActivity())) {

                new GetAppDataList(Glob.app_data_service, getActivity()).execute();

            } else {
                // Leaves the way open for NetworkChangeReceiver's delayed fetch once a network
                // appears.
                PostCall = false;

                // GetData gives null when nothing has been saved yet; the grid then stays without
                // an adapter.
                if(GetData(getActivity(),STORE_APPLIST)!=null) {
                    try {
                        setSecondAdapter(getActivity());

                    } catch (Exception e) {

                    }
                }
            }
        } else {
            setFirstAdapter(getContext());

        }

        // A new receiver is registered on every call, and onDestroyView removes it.
        networkChangeReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(networkChangeReceiver, filter);

    }

    /**
     * Delays the interstitial behind a "Showing Ads" dialog so the user sees a notice before the
     * full-screen ad.
     */
    private class AdShow extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                Thread.sleep(1100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Left during the wait: onDestroyView has dismissed the dialog.
            if (!isAdded()) return;
            progressDialog.dismiss();
            mInterstitialAd.show();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            progressDialog.setMessage("Showing Ads....");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * The flag firstBroadcast makes only the first broadcast set check to true. When a network is
     * reachable, a delayed fetch is queued and PostCall is reset so that fetch is allowed to run.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {

        boolean firstBroadcast=true;
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d("Network Available ", "Flag No 11");
            if(firstBroadcast){
                firstBroadcast=false;
                check=true;
                Log.d("Network Available ", "Flag No 22");
            }
            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // A device may lack either network type (a Wi-Fi-only tablet has no mobile info).
            if ((wifi != null && wifi.isAvailable()) || (mobile != null && mobile.isAvailable())) {
                Log.d("Network Available ", "Flag No 1");
                if (Glob.isOnline(getActivity())) {
                    Log.d("Network Available ", "Flag No 2");
                    isAvailable(context);
                    check=false;
                    PostCall = false;
                }
            }
        }
    }


    /**
     * The request runs on a background thread; parsing, storing and binding happen on the main
     * thread in onPostExecute.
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
            // The shared list is emptied before the request, so it stays empty until parsing
            // refills it.
            dataAppLists.clear();
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            JSONParser jParser = new JSONParser();
            // A null result leaves PostCall false and the list empty, which lets a later network
            // broadcast try again.
            JSONObject json = jParser.getJSONFromUrl(AppUrl);
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            if (json != null) {
                // Set as soon as JSON arrives, even if parsing below fails, so the delayed refetch
                // will not run.
                PostCall = true;
                try {
                    // Expects {"data":[{"app_name":…,"app_link":…,"account_link":…,"app_icon":…},
                    // …]}; a missing key makes getString throw JSONException.
                    app_JSONArray = json.getJSONArray(TAG_DATA);
                    for (int d = 0; d < app_JSONArray.length(); d++) {
                        DataAppList _dataAppList = new DataAppList();
                        JSONObject c = app_JSONArray.getJSONObject(d);
                        String AppName = c.getString(TAG_NAME);
                        String AppLink = c.getString(TAG_LINK);
                        String AppAccLink = c.getString(TAG_ACCOUNT_LINK);
                        String AppIcon = c.getString(TAG_ICON);

                        _dataAppList.setApp_Name(AppName);
                        _dataAppList.setApp_Link(AppLink);
                        _dataAppList.setApp_AccountLink(AppAccLink);
                        _dataAppList.setApp_ImageLink(AppIcon);

                        dataAppLists.add(_dataAppList);
                    }

                    // Saved before binding so that a later offline launch can show this list
                    // through setSecondAdapter.
                    AddData(context, dataAppLists, STORE_APPLIST);
                    setFirstAdapter(context);
            } catch (JSONException je) {
                    // On a JSONException, the entries parsed before the bad one stay in
                    // dataAppLists but are neither saved nor bound.
                    je.printStackTrace();
                }
            }

        }
    }

    /**
     * Binds a new adapter over the live static list, so entries added to it later show once the
     * grid redraws.
     */
    void setFirstAdapter(Context context) {
        myAppListAdapter = new MyAppListAdapter(context,dataAppLists);
        grid.setAdapter(myAppListAdapter);
    }

    /**
     * Binds a fresh copy read from preferences rather than dataAppLists, which stays empty on this
     * path.
     */
    void setSecondAdapter(Context context) {
        myAppListAdapter = new MyAppListAdapter(context, GetData(getActivity(), STORE_APPLIST));
        grid.setAdapter(myAppListAdapter);
    }

    /**
     * Sizes the grid to the height of one item times the row count. For example, with 7 items in 3
     * columns, rows = 3 and a 100 px item gives 300 px. With items not above columns, the height
     * is one item.
     */
    public static void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int items = listAdapter.getCount();
        int rows = 0;

        // Only the first item is measured, and the code treats every row as that tall.
        View listItem = listAdapter.getView(0, null, gridView);
        listItem.measure(0, 0);
        totalHeight = listItem.getMeasuredHeight();

        float x = 1;
        if( items > columns ){
            // items/columns is integer division, done before the float assignment: 7/3 gives 2.0,
            // and the remainder test then adds the last partial row.
            x = items/columns;
            if (items % columns == 0) {
                rows = (int) x;
            } else {
                rows = (int) (x + 1);
            }
            totalHeight *= rows;
        }

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight;
        gridView.setLayoutParams(params);
        System.out.println("CK Height-"+totalHeight);

    }

    /**
     * Serializes the whole list with Gson and overwrites any earlier value under KEY; commit
     * writes synchronously before returning.
     */
    void AddData(Context context, ArrayList<DataAppList> arrayList, String KEY) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        Gson gson = new Gson();
        //Set the values
        String json = gson.toJson(arrayList);
        editor.putString(KEY, json);
        editor.commit();
    }

    /**
     * Returns null when KEY holds nothing, because Gson returns null for null JSON input; callers
     * check this or catch the failure.
     */
    public static ArrayList<DataAppList> GetData(Context context, String KEY){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();

        String json = sharedPrefs.getString(KEY, null);
        Type type = new TypeToken<ArrayList<DataAppList>>() {}.getType();
        ArrayList<DataAppList> arrayList = gson.fromJson(json, type);
        return arrayList;
    }


}
