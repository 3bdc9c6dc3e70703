/*
 * Binds a list of DataAppList items to splash_adview_listitem1 rows that show a name, an icon and
 * an install image; Glide fetches both images from URLs in each item. Tapping the install image
 * while online opens a link taken from ServiceActivity.dataAppLists at the same position, not from
 * this adapter's own list.
 */
package com.calvatia.ringing.flashlight.myapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.calvatia.ringing.flashlight.R;

import java.util.ArrayList;

public class MyAppListAdapter  extends BaseAdapter {

    Context myContext;

    ArrayList<DataAppList> DataList;

    LayoutInflater inflater;

    public MyAppListAdapter(Context context, ArrayList<DataAppList> dataap) {
        myContext = context;
        DataList = dataap;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {

        return DataList.size();
    }

    /**
     * getItem and getItemId both return the position itself.
     */
    public Object getItem(int position) {

        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View view, ViewGroup viewGroup) {
        MyAppListAdapter.ViewHolder holder = null;
        if (view == null) {
            holder = new MyAppListAdapter.ViewHolder();
            view = inflater.inflate(R.layout.splash_adview_listitem1, null);
            view.setTag(holder);
        } else {
            holder = (MyAppListAdapter.ViewHolder) view.getTag();
        }
        holder.imgAppIcon = (ImageView) view
                .findViewById(R.id.appicon);
        holder.img_install = (ImageView) view
                .findViewById(R.id.img_install);
        // The appname view must be a FontTextView in this layout, or the cast throws
        // ClassCastException.
        holder.txtAppName = (FontTextView) view
                .findViewById(R.id.appname);

        holder.txtAppName.setText(DataList.get(position).getApp_Name());

        Glide.with(myContext).load(DataList.get(position).getApp_ImageLink()).into(holder.imgAppIcon);
        Glide.with(myContext).load(DataList.get(position).getApp_Install()).into(holder.img_install);

        holder.img_install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An offline tap does nothing and shows no message.
                if (Glob.isOnline(myContext)) {
                    String link;
                    Uri uri;
                    try {
                        // DataList and ServiceActivity.dataAppLists must line up index by index
                        // for a row to open its own link.
                        link = ServiceActivity.dataAppLists.get(position).getApp_Link();
                        uri = Uri.parse(link);

                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        myContext.startActivity(intent);

                    } catch (Exception e) {
                        Toast.makeText(myContext, "Start Internet Connection..",
                                Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });

        return view;

    }


    /**
     * Nothing is cached between binds: getView reassigns these fields with findViewById each time.
     */
    private class ViewHolder {
        ImageView imgAppIcon;
        ImageView img_install;
        TextView txtAppName;

    }
}
