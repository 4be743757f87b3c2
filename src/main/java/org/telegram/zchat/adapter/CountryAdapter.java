/*
 * Shows a list of Country items as RecyclerView rows built from an ad-style layout:
 * onCreateViewHolder inflates a row, MyViewHolder finds its six views once, and onBindViewHolder
 * fills them for a position. Each bind sets the title and text, hides the promoted label and
 * privacy icon, labels the button with the localized join string, and has Picasso load a thumbnail
 * keyed by the item's imagem into the round icon. Taps on the row's views only log the position.
 */
package org.telegram.zchat.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.MyViewHolder> {
    /**
     * Stored by reference from the constructor; getItemCount and onBindViewHolder read it
     * directly, so list changes appear only after the adapter is notified.
     */
    private List<Country> countryList;
    public Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView native_title;
        public TextView native_text;
        public TextView promoted;
        public ImageView privacy;
        public Button native_cta;
        public CircleImageView native_icon_image;


        public MyViewHolder(View view) {
            super(view);
            native_title = view.findViewById(R.id.native_title);
            native_text = view.findViewById(R.id.native_text);
            promoted = view.findViewById(R.id.promoted);
            privacy = view.findViewById(R.id.privacy);
            native_cta = view.findViewById(R.id.native_cta);
            native_icon_image = view.findViewById(R.id.native_icon_image);

        }
    }


    public CountryAdapter(Context context, List<Country> countryList) {
        this.countryList = countryList;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        Country c = countryList.get(position);
        holder.native_title.setText(c.titulo);
        holder.native_text.setText(String.valueOf(c.texto));

        // Hidden on every bind, so recycled rows never show them.
        holder.promoted.setVisibility(View.GONE);
        holder.privacy.setVisibility(View.GONE);
        holder.native_cta.setText(LocaleController.getString("ChannelJoin",R.string.ChannelJoin));

        // The thumbnail address is a fixed service prefix plus the item's imagem value; Picasso
        // fetches it in the background and sets the icon when ready.
        Picasso.with(context).load("http://thumbs.example/image.php?u=https://t.me/" + c.imagem).into(holder.native_icon_image);

        // A new listener per bind captures this call's position, and the shared field is left
        // holding the one from the latest bind.
        mClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                FileLog.e("ZAPCHAT", String.valueOf(position));
            }
        };

        holder.native_title.setOnClickListener(mClickListener);
        holder.native_text.setOnClickListener(mClickListener);
        holder.native_cta.setOnClickListener(mClickListener);
        holder.native_icon_image.setOnClickListener(mClickListener);
    }

    @Override
    public int getItemCount() {
        return countryList.size();
    }

    @Override
    public CountryAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets RecyclerView attach the row itself while the parent still supplies
        // layout params.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.native_ad_list_item_epom, parent, false);
        return new MyViewHolder(v);
    }

    public View.OnClickListener mClickListener;
}
