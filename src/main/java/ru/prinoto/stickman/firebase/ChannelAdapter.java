/*
 * Fills a RecyclerView with promotional channel rows read once from the "promo_channels" node of
 * the Firebase Realtime Database. Starting the read immediately puts one nameless Channel in the
 * list, so getItemViewType returns 1 and a bare ProgressBar row shows while waiting. When the
 * snapshot arrives, the list is replaced by the deserialized channels in shuffled order; on
 * cancellation it is emptied and a toast is shown. Each channel row loads its thumbnail with Glide
 * into a banner as wide as the host list, opens the channel's YouTube page on tap, and shows a
 * flag from the app assets when one exists for the country code.
 */
package ru.prinoto.stickman.firebase;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.inap.animation.a3danimation.R;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ChannelAdapter";

    public ProgressBar mProgress;

    /**
     * Shared by the Firebase callbacks and the binding methods; a nameless entry here stands for
     * the progress row, so every entry, placeholder included, counts toward getItemCount.
     */
    private List<Channel> mChannels = new LinkedList<>();

    private RecyclerView mHostRecyclerView;
    private Activity mHostActivity;

    public ChannelAdapter(FragmentActivity activity,
                          RecyclerView list) {
        // Any exception from starting the read is only printed, so the adapter is still built and
        // attached.
        try {
            populateChannels();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHostActivity = activity;
        mHostRecyclerView = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ChannelViewHolder holder;
        // Type 0 is a real channel row; every other type gets a ProgressBar built in code,
        // stretched to the list width.
        if (viewType == 0) {
            holder = new ChannelViewHolder(LayoutInflater.from(mHostActivity).inflate(R.layout.channel_elem, null));
        } else {
            ProgressBar pb = new ProgressBar(mHostActivity);
            pb.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ProgressViewHolder(pb);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder rholder, int position) {
        // Progress rows hold nothing to bind.
        if (getItemViewType(position) != 1) {
            final ChannelViewHolder cholder = (ChannelViewHolder) rholder;
            final Channel channel = mChannels.get(position);

            Glide
                    .with(mHostActivity)
                    .load(channel.thumb)
                    .into(cholder.mBanner);

            // The banner width is the RecyclerView's current pixel width; if the list has not been
            // laid out yet, getWidth returns 0.
            cholder.mBanner.setLayoutParams(new FrameLayout.LayoutParams(mHostRecyclerView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));

            cholder.mBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // channel.yt is appended unchanged as the last path segment of the YouTube
                    // channel address.
                    mHostActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.youtube.com/channel/" + channel.yt)));
                }
            });

            String country = channel.country;
            try {
                // A country of "ru" reads assets/flags/ru.png; a missing file, or a null country
                // (which concatenates to "flags/null.png"), throws and the flag view is hidden
                // instead.
                InputStream in = mHostActivity.getAssets().open("flags/" + country + ".png");
                Bitmap flag = BitmapFactory.decodeStream(in);
                in.close();
                cholder.mFlag.setVisibility(View.VISIBLE);
                cholder.mFlag.setImageBitmap(flag);
            } catch (Exception e) {
                cholder.mFlag.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public int getItemViewType(int position) {
        // Null or empty name gives type 1, so a database entry without a name is also shown as a
        // progress row.
        return TextUtils.isEmpty(mChannels.get(position).name) ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return mChannels.size();
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar mProgress;

        public ProgressViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks the banner and flag views up once per row view so binding does not search the layout
     * again.
     */
    private static class ChannelViewHolder extends RecyclerView.ViewHolder {

        private ImageView mBanner;

        private ImageView mFlag;

        ChannelViewHolder(View itemView) {
            super(itemView);
            mBanner = (ImageView) itemView.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.channels_banner);
            mFlag = (ImageView) itemView.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.channels_flag);
        }
    }

    private void populateChannels() {
        doLoadChannels();
    }

    private void doLoadChannels() {
        Query channelsQuery = FirebaseDatabase.getInstance().getReference().child("promo_channels");
        // The listener fires once and is then removed; its callbacks are delivered later on the
        // main thread, after the placeholder below has been added, so the clear in onDataChange
        // removes it.
        channelsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The list is made visible only once data has arrived.
                mHostRecyclerView.setVisibility(View.VISIBLE);
                mChannels.clear();
                // Each child is mapped onto Channel's public fields through its no-argument
                // constructor.
                for (DataSnapshot singleSnapshot : dataSnapshot.getChildren()) {
                    ChannelAdapter.Channel c = singleSnapshot.getValue(ChannelAdapter.Channel.class);
                    mChannels.add(c);
                    Log.e(TAG, "Got " + c.name);
                }
                // Shuffling gives a different channel order on each load.
                Collections.shuffle(mChannels);
                notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "onCancelled", databaseError.toException());
                // The progress row goes, and the user is told the channels could not be read.
                mChannels.clear();
                notifyDataSetChanged();
                Toast.makeText(mHostActivity, R.string.error, Toast.LENGTH_SHORT).show();
            }
        });
        // a single nameless entry shows the progress row until the data arrives
        mChannels.clear();
        mChannels.add(new ChannelAdapter.Channel());
        notifyDataSetChanged();
    }

    @IgnoreExtraProperties
    private static class Channel {
        public Long id;
        public String country;
        public String yt;
        public String thumb;
        public String name;

        public Channel() {
        }

        public Channel(Long id, String name, String country, String thumb, String yt) {
            this.id = id;
            this.name = name;
            this.country = country;
            this.thumb = thumb;
            this.yt = yt;
        }
    }
}
