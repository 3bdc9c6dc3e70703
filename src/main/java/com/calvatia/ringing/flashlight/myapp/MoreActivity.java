/*
 * Shows a screen of promoted apps fetched as JSON from Glob.link. The first item becomes the
 * featured app behind the install text, and the rest fill a one-column grid. GetAppDataList runs
 * in three steps: it records each installed package name in Glob.arrayLi and shows a progress
 * dialog, downloads on a background thread, then parses the result. It then drops grid entries
 * found in Glob.arrayLi or Glob.down_list, saves the remaining grid to shared preferences and
 * binds it through DataAdapter. An install tap on the featured app or a grid row opens the store
 * page and can append the package and coin rate to the static pkg_data and pkg_amount lists.
 */
package com.calvatia.ringing.flashlight.myapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.calvatia.ringing.flashlight.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreActivity extends Activity {

	/**
	 * Created only when a fetch leaves the grid list non-empty; otherwise it stays null.
	 */
	private DataAdapter dataAdapter;
	
	private GridView list_install;
	private TextView install;
	private ProgressDialog pDialog;

	/**
	 * JSON keys read from the response: TAG_DATA names the array, and the others name the fields
	 * of each item in it.
	 */
	static String TAG_DATA = "data";
	static String TAG_ICON = "icon";
	static String TAG_PCKG_NAME = "package_name";
	static String TAG_NAME = "name";
	static String TAG_LINK = "link";
	static String TAG_INSTALL = "install_btn";
	static String TAG_COIN_RATE = "coin_rate";
	static String TAG_REMARK="remark";

	/**
	 * Static, so the contents outlive this activity; onPreExecute clears both before each fetch
	 * refills them. dataAppLists ends up with at most one entry, the first item, and dataAppGrids
	 * holds the rest.
	 */
	public static ArrayList<DataAppList> dataAppGrids = new ArrayList<DataAppList>();
	public static ArrayList<DataAppList> dataAppLists = new ArrayList<DataAppList>();

	/**
	 * Appended in pairs, so index i of pkg_amount is the coin rate for the package at index i of
	 * pkg_data. Nothing in this class clears them.
	 */
	public static ArrayList<String> pkg_data = new ArrayList<String>();
	public static ArrayList<String> pkg_amount = new ArrayList<String>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_activity);
		list_install = (GridView) findViewById(R.id.list_more);
		install = (TextView) findViewById(R.id.install);
		
		// The fetch starts only when online; offline, the grid is never given an adapter.
		if (Glob.isOnline(MoreActivity.this)) {
			new GetAppDataList(Glob.link, MoreActivity.this).execute();
		} else {
			Toast.makeText(MoreActivity.this,
					"No Intenet Connection Available", Toast.LENGTH_SHORT).show();
		}
		findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getApplicationContext(),
						AdRemove.class));
			}
		});
		install.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Glob.isOnline(MoreActivity.this)) {
					// The store launch needs an entry in dataAppLists, and only a completed fetch
					// adds one. Before that an online tap does nothing.
					if (dataAppLists.isEmpty()) return;
					// A failed store launch, such as no app handling market: URIs, is caught and
					// logged, and the package is still recorded below.
					try {
						Intent goToMarket = new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse("market://details?id="
										+ dataAppLists.get(0).getApp_Package()));
						startActivity(goToMarket);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Glob.package_data = dataAppLists.get(0).getApp_Package();
					Glob.package_amount = dataAppLists.get(0).getApp_CoinRate();
					// Only a package that isn't installed is appended to pkg_data and pkg_amount;
					// a tap on an installed app only updates the Glob fields.
					if (!appInstalledOrNot(Glob.package_data)) {

						pkg_data.add(Glob.package_data);
						pkg_amount.add(Glob.package_amount);

					}
				} else {
					Toast.makeText(MoreActivity.this,
							"Start Internet Connection", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package the manager can't find, which maps
	 * to false; a successful lookup gives true.
	 */
	public boolean appInstalledOrNot(String packageName) {
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException eme) {
			app_installed = false;
		}
		return app_installed;
	}

	public ProgressDialog createProgressDialog(Context mContext) {
		ProgressDialog dialog = new ProgressDialog(mContext);
		// ColorDrawable(0) is fully transparent, so only the custom layout's own background shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// show() throws BadTokenException when the activity's window is no longer valid; it is
		// swallowed, and the dialog is still configured and returned.
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {

		}
		dialog.setCancelable(false);
		// Set after show() so the custom layout replaces the content the dialog builds when it is
		// first shown.
		dialog.setContentView(R.layout.progressdialog);
		TextView tv = dialog.findViewById(R.id.tv);
		tv.setText("loading offers for you...");

		return dialog;
	}

	/**
	 * Only doInBackground runs off the UI thread; onCreate starts one task per creation while
	 * online.
	 */
	private class GetAppDataList extends
			AsyncTask<String, String, JSONObject> {
		JSONArray app_JSONArray = new JSONArray();
		String AppUrl;
		Context context;
		/**
		 * Holds the item being parsed; after the loop it refers to the last item.
		 */
		private JSONObject c;

		GetAppDataList(String appurl, Context context) {
			this.AppUrl = appurl;
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The shared static state is cleared first so a repeat fetch doesn't append duplicates
			// to it.
			dataAppGrids.clear();
			dataAppLists.clear();
			Glob.arrayLi.clear();
			Glob.down_list.clear();
			PackageManager packageManager = getApplicationContext()
					.getPackageManager();
			List<PackageInfo> packages = packageManager
					.getInstalledPackages(PackageManager.GET_META_DATA);
			// Each returned package name goes into Glob.arrayLi, which later hides grid entries
			// for apps already installed.
			for (int j = 0; j < packages.size(); j++) {
				PackageInfo packageInfo = packages.get(j);
				packageInfo.applicationInfo.loadLabel(
						packageManager).toString();
				String packageName = packageInfo.packageName;

				Glob.arrayLi.add(packageName);

				packageInfo.applicationInfo
						.loadIcon(packageManager);

			}
			// createProgressDialog already shows the dialog and makes it non-cancelable; these two
			// calls repeat that.
			pDialog = createProgressDialog(MoreActivity.this);
			pDialog.show();
			pDialog.setCancelable(false);
		}

		@Override
		protected JSONObject doInBackground(String... strings) {

			JSONParser jParser = new JSONParser();
			// The network call happens here, off the UI thread; onPostExecute handles a null
			// result.
			JSONObject json = jParser.getJSONFromUrl(AppUrl);

			return json;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			// A null result from the download only closes the progress dialog.
			if (jsonObject != null) {
				try {
					// Each item must carry name, link, icon, package_name, install_btn, coin_rate
					// and remark. A missing key throws JSONException, which ends the loop at the
					// outer catch, keeps the entries already added and closes the dialog.
					app_JSONArray = jsonObject.getJSONArray(TAG_DATA);
					for (int d = 0; d < app_JSONArray.length(); d++) {
						DataAppList _dataAppList = new DataAppList();
						c = app_JSONArray.getJSONObject(d);

						String AppName = c.getString(TAG_NAME);
						String AppLink = c.getString(TAG_LINK);
						String AppIcon = c.getString(TAG_ICON);
						String AppPackage = c.getString(TAG_PCKG_NAME);
						String Appinstall = c.getString(TAG_INSTALL);
						String AppCoinRate = c.getString(TAG_COIN_RATE);
						String AppRemark = c.getString(TAG_REMARK);

						_dataAppList.setApp_Name(AppName);
						_dataAppList.setApp_Link(AppLink);
						_dataAppList.setApp_ImageLink(AppIcon);
						_dataAppList.setApp_Package(AppPackage);
						_dataAppList.setApp_Install(Appinstall);
						_dataAppList.setApp_CoinRate(AppCoinRate);
						_dataAppList.setApp_Remark(AppRemark);

						// first entry is the featured app, the rest go to the grid
						if (d <= 0) {
							dataAppLists.add(_dataAppList);

						} else if(d>0){

							dataAppGrids.add(_dataAppList);
						}

					}
					try {
						for (int j = 0; j <= app_JSONArray.length(); j++) {
							Glob.down_list.add(c.getString(TAG_PCKG_NAME));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (NullPointerException ex) {
						ex.printStackTrace();
					}

					// The dialog closes here once parsing succeeds, before filtering and binding.
					pDialog.dismiss();

					try {
						// drop apps that are already installed or downloaded
						for (int j = dataAppGrids.size() - 1; j >= 0; j--) {
							if (Glob.arrayLi.contains(dataAppGrids.get(j)
									.getApp_Package())
									|| Glob.down_list.contains(dataAppGrids
											.get(j).getApp_Package())) {

								dataAppGrids.remove(dataAppGrids.get(j));
							}

						}

						// Saves the filtered grid as JSON under "appname", and an empty grid is
						// saved as "[]". commit writes synchronously on the UI thread.
						SharedPreferences db = PreferenceManager
								.getDefaultSharedPreferences(MoreActivity.this);

						Gson gson = new Gson();
						String nameGson1 = gson.toJson(dataAppGrids);
						SharedPreferences.Editor collection = db.edit();
						collection.putString("appname", nameGson1);
						collection.commit();

						// The check also keeps setGridViewHeightBasedOnChildren from asking an
						// empty adapter for item 0.
						if (!dataAppGrids.isEmpty()) {
							try {

								dataAdapter = new DataAdapter(MoreActivity.this,
										dataAppGrids);
								list_install.setAdapter(dataAdapter);
								// With one column the grid is made as tall as all of its rows: row
								// height × number of items.
								setGridViewHeightBasedOnChildren(list_install,1);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					} catch (NullPointerException n) {
						n.printStackTrace();
					} catch (IndexOutOfBoundsException i) {
						i.printStackTrace();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					pDialog.dismiss();
				}
			} else {
				pDialog.dismiss();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back always opens AdRemove. super isn't called, so the back key doesn't finish this
		// activity.
		startActivity(new Intent(getApplicationContext(), AdRemove.class));
	}

	
	/**
	 * Binds each DataAppList to a more_data_list row. getItem returns null and getItemId returns 0
	 * for every position, so only getCount and getView carry data.
	 */
	public class DataAdapter extends BaseAdapter {
		Context myContext;
		ArrayList<DataAppList> DataList;
		LayoutInflater inflater;
		public DataAdapter(Context context, ArrayList<DataAppList> dataap) {
			myContext = context;
			DataList = dataap;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			return DataList.size();
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// The holder is tagged onto recycled rows, yet every bind below looks the views up
			// again.
			if (convertView == null) {
				holder = new ViewHolder();
			
				convertView = inflater.inflate(R.layout.more_data_list, null);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.imgAppIcon = (ImageView) convertView
					.findViewById(R.id.img_icon);
			holder.img_install = (ImageView) convertView
					.findViewById(R.id.img_install);
			holder.txtAppName = (TextView) convertView
					.findViewById(R.id.text_app_name);
			holder.txt_remark = (TextView) convertView
					.findViewById(R.id.txt_remark);

			holder.txtAppName.setText(DataList.get(position).getApp_Name());
			// The selected state is what lets a TextView with marquee ellipsizing scroll; whether
			// it does depends on the layout.
			holder.txtAppName.setSelected(true);
			holder.txt_remark.setText(DataList.get(position).getApp_Remark());
			holder.txtAppName.setSelected(true);
			// Glide loads the item's icon URL and its install-button image URL into the two views
			// asynchronously.
			Glide.with(myContext).load(DataList.get(position).getApp_ImageLink()).into(holder.imgAppIcon);
			Glide.with(myContext).load(DataList.get(position).getApp_Install()).into(holder.img_install);

			// The listener is reset on every bind, so a recycled row acts on its current position.
			holder.img_install.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					try {
						Glob.package_data = DataList.get(position).getApp_Package().toString();
						Glob.package_app_name = DataList.get(position).getApp_Name().toString();
						Glob.package_amount = DataList.get(position).getApp_CoinRate().toString();
						Intent goToMarket = new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse("market://details?id="
										+ DataList.get(position).getApp_Package()));
						startActivity(goToMarket);

						// Unlike the featured button, these are appended whether or not the app is
						// installed, but only if the store launch didn't throw.
						pkg_data.add(Glob.package_data);
						pkg_amount.add(Glob.package_amount);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			return convertView;
		}

		private class ViewHolder {
			ImageView imgAppIcon;
			ImageView img_install;
			TextView txtAppName,txt_remark;
		}

	}

	/**
	 * Sizes the grid to the total height of its rows so it doesn't scroll on its own. It needs an
	 * adapter with at least one item, because item 0 is inflated to measure a row; with a null
	 * adapter it returns early.
	 */
	public static void setGridViewHeightBasedOnChildren(GridView gridView,
			int columns) {
		ListAdapter listAdapter = gridView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int items = listAdapter.getCount();
		int rows = 0;

		View listItem = listAdapter.getView(0, null, gridView);
		// measure(0, 0) passes UNSPECIFIED specs, so the row reports its natural size.
		listItem.measure(0, 0);
		int totalHeight = listItem.getMeasuredHeight();

		float x = 1;
		// rows = ceil(items / columns). For 7 items in 3 columns, x = 2 with remainder 1, so rows
		// = 3 and the height is 3 × row height. With items ≤ columns the height stays at one row.
		if (items > columns) {
			x = items / columns;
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
		System.out.println("CK Height-" + totalHeight);

	}

}
