/*
 * This adapter shows fourteen background images with their labels in a RecyclerView. It marks the
 * one whose position is stored under "your_int_key" in the "your_prefs" preferences. Tapping an
 * image saves that image's position and rebinds the whole list, so the marker moves to the tapped
 * row. With nothing saved, position 0 is marked.
 */
package com.calvatia.ringing.flashlight;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class BgAdapterRec extends RecyclerView.Adapter<BgAdapterRec.ViewHolder> {

    /**
     * This holds the last tapped position, but the saved preference, not this field, decides which
     * row shows the marker.
     */
    private int row_index;
    private  Context context;
    private SharedPreferences sp;
    /**
     * This array and filepath_txt are indexed by the same position, and getItemCount uses this
     * array's length. The two arrays must stay the same length.
     */
    int[] filepath={R.drawable.ss1,R.drawable.ss2,R.drawable.ss3,R.drawable.ss4,R.drawable.ss5,R.drawable.ss6,R.drawable.ss7,R.drawable.ss8,R.drawable.ss9,R.drawable.ss10,R.drawable.ss11,R.drawable.ss12,R.drawable.ss13,R.drawable.ss14};
    String[]filepath_txt={"Bg1","Bg2","Bg3","Bg4","Bg5","Bg6","Bg7","Bg8","Bg9","Bg10","Bg11","Bg12","Bg13","Bg14"};



    private int mCheckedPostion;

    public BgAdapterRec(Context ctx) {

        context = ctx;
        context.getSharedPreferences("your_prefs", Context.MODE_PRIVATE);

    }




    @Override
    @NonNull
    public BgAdapterRec.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_photobg_item_rec, parent, false);
        // sp is only set here, so binding relies on RecyclerView creating a holder before it binds
        // one, which it does.
        sp = context.getSharedPreferences("your_prefs", Context.MODE_PRIVATE);



        return new  ViewHolder(itemLayoutView);
    }



    @Override
    public void onBindViewHolder(final  BgAdapterRec.ViewHolder holder, final int position) {


        // Glide loads the drawable resource asynchronously into the recycled ImageView, replacing
        // whatever an earlier bind queued for it.
        Glide.with(context).load(filepath[position]).into(holder.img_bg);
        holder.bg_name.setText(filepath_txt[position]);

        holder.img_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time stays correct because the list has fixed
                // items and notifyDataSetChanged rebinds every row with fresh listeners.
                row_index=position;
                SharedPreferences.Editor editor =sp.edit();
                editor.putInt("your_int_key", row_index);
                // commit writes synchronously, so the rebind triggered next already reads the new
                // position.
                editor.commit();
                notifyDataSetChanged();
            }
        });


        // Every bind re-reads the stored position. For example, after tapping row 3, only row 3's
        // label is VISIBLE and every other row's label is GONE.
        int myIntValue = sp.getInt("your_int_key", 0 );
        if (myIntValue==position){
            holder.img_label.setVisibility(View.VISIBLE);
        }else{
            holder.img_label.setVisibility(View.GONE);
        }




    }




    @Override
    public int getItemCount() {
        return filepath.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img_bg;
        RelativeLayout img_label;
        TextView bg_name;



        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            img_bg = (ImageView) itemLayoutView.findViewById(R.id.img_bg);
            img_label = (RelativeLayout) itemLayoutView.findViewById(R.id.img_label);
            bg_name = (TextView) itemLayoutView.findViewById(R.id.bg_name);



        }
    }



}
