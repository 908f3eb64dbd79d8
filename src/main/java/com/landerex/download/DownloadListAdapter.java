/*
 * Shows DownloadItem cards in a RecyclerView in one of two modes fixed at construction. Active
 * cards carry audio, video, play and info buttons, and their labels, alpha and tints follow each
 * item's status fields. Passive cards open the video's page when tapped. Outside code changes item
 * state through the key or videoId setters, which mutate the item and refresh its row. Each bind
 * tags the views with the item's key, and the shared click listeners read that tag back, look the
 * item up with findByKey and forward it to the ItemActionListener.
 */
package com.landerex.download;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.DownloadViewHolder> {
    /**
     * The live list. setItems keeps the caller's list object itself rather than a copy made here.
     */
    private ArrayList<DownloadItem> items;

    private Context context;
    /**
     * Thumbnail corner radius in pixels, worked out once from 4 dp.
     */
    private int thumbRadius;

    private ItemActionListener itemActionListener;

    /**
     * Picks the row layout and decides whether the buttons or the whole card get listeners.
     */
    private boolean passiveMode;

    /**
     * Receives the four active-mode button clicks, each with the item found through the clicked
     * button's key.
     */
    public interface ItemActionListener {
        void onAudioClick(DownloadItem item);
        void onVideoClick(DownloadItem item);
        void onPlayClick(DownloadItem item);
        void onInfoClick(DownloadItem item);
    }

    /**
     * Caches a row's child views so binding never searches the layout again.
     */
    public static class DownloadViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public TextView duration;
        public RelativeLayout cardRoot;

        public ImageView thumbnailView;

        public AppCompatButton audioButton;
        public AppCompatButton videoButton;
        public AppCompatButton playButton;
        public AppCompatButton infoButton;

        public DownloadViewHolder(View v) {
            super(v);
            cardRoot = v.findViewById(R.id.card_root_layout);

            titleView = v.findViewById(R.id.textView);
            duration = v.findViewById(R.id.duration);
            thumbnailView = v.findViewById(R.id.imageView);
            subtitleView = v.findViewById(R.id.textView2);

            // The info button's text is set once here because it never changes with status. If the
            // inflated layout has no info button, the exception from setText is swallowed and the
            // buttons stay as found. Only active mode touches the buttons.
            try {
                audioButton = v.findViewById(R.id.button_001);
                videoButton = v.findViewById(R.id.button_002);
                playButton = v.findViewById(R.id.button_003);
                infoButton = v.findViewById(R.id.button_004);
                infoButton.setText(Utils.getString(infoButton.getContext(), R.string.info_string_name));
            } catch (Exception ignored) {}
        }
    }

    public DownloadListAdapter(ArrayList<DownloadItem> items,
                               Context context,
                               ItemActionListener itemActionListener,
                               boolean passiveMode) {
        this.items = items;
        this.context = context;
        // context must be assigned first, because dpToPx reads its display metrics.
        thumbRadius = dpToPx(4);
        this.itemActionListener = itemActionListener;
        this.passiveMode = passiveMode;
    }

    public void setItems(ArrayList<DownloadItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(ArrayList<DownloadItem> items) {
        // Appends to whichever list is current, which after setItems is the caller's own list.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        // Swaps in a new empty list instead of clearing, so a list passed earlier to setItems is
        // left untouched.
        this.items = new ArrayList<>();
        notifyDataSetChanged();
    }

    public int dpToPx(int dp) {
        // Scales by the screen's horizontal dpi over the 160 dpi baseline. For example, on a 320
        // xdpi screen dpToPx(4) is 4 × 2 = 8 pixels.
        return Math.round(context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * dp);
    }

    public DownloadItem findByVideoId(String videoId) {
        // Linear search returning the first item with that videoId, or null if none.
        for (DownloadItem item : items) {
            if (item.videoId.equals(videoId)) {
                return item;
            }
        }

        return null;
    }

    public DownloadItem findByKey(int key) {
        // Used by every click listener to turn a view tag back into an item. It returns null once
        // the item has left the list.
        for (DownloadItem item : items) {
            if (item.key == key) {
                return item;
            }
        }

        return null;
    }

    public DownloadItem getItem(int position) {
        return items.get(position);
    }

    public void setStatusText(int key, String statusText) {
        // Updates every item with this key and counts the index by hand, so notifyItemChanged
        // redraws only the matching rows.
        int i = 0;
        for (DownloadItem item : items) {
            if (item.key == key) {
                item.statusText = statusText;
                notifyItemChanged(i);
            }
            i = i + 1;
        }
    }

    /**
     * A status of 0 also clears that type's enabled flag. Without this, onBindViewHolder would
     * keep showing the downloaded icon, because its downloaded branch checks the enabled flag
     * before the status-0 branch.
     */
    public void setDownloadStatus(int key, int status, int type) {
        int i = 0;
        for (DownloadItem item : items) {
            if (item.key == key) {
                if (type == 0) {
                    item.audioStatus = status;
                    if (status == 0) item.audioEnabled = false;
                } else {
                    item.videoStatus = status;
                    if (status == 0) item.videoEnabled = false;
                }

                notifyItemChanged(i);
            }
            i = i + 1;
        }
    }

    public void setPlayStatus(int key, int playStatus) {
        int i = 0;
        for (DownloadItem item : items) {
            if (item.key == key) {
                item.playStatus = playStatus;

                notifyItemChanged(i);
            }
            i = i + 1;
        }
    }

    /**
     * Progress only shows while that type's status is 4, where it fills the downloading text.
     */
    public void setProgress(int key, int progress, int type) {
        int i = 0;
        for (DownloadItem item : items) {
            if (item.key == key) {
                if (type == 0) {
                    item.audioProgress = progress;
                } else {
                    item.videoProgress = progress;
                }
                notifyItemChanged(i);
            }
            i = i + 1;
        }
    }

    public void setDownloadStatusByVideoId(String videoId, int status, int type) {
        // Same as setDownloadStatus, but matched by videoId, so every row for that video changes.
        int i = 0;
        for (DownloadItem item : items) {
            if (item.videoId.equals(videoId)) {
                if (type == 0) {
                    item.audioStatus = status;
                    if (status == 0) item.audioEnabled = false;
                } else {
                    item.videoStatus = status;
                    if (status == 0) item.videoEnabled = false;
                }
                notifyItemChanged(i);
            }
            i = i + 1;
        }
    }

    @Override
    public DownloadListAdapter.DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Listeners are attached once per holder rather than per bind. They stay correct after
        // recycling because every bind rewrites the key tags they read.
        if (passiveMode) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_row_passive, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_row_active, parent, false);
        }
        DownloadViewHolder holder = new DownloadViewHolder(v);

        if (!passiveMode) {
            // Loads the font through TypefaceCache so all rows share one Typeface instance instead
            // of reading the asset per row.
            Typeface iconTypeface = TypefaceCache.loadTypeface(holder.audioButton.getContext(), "fontawesome.ttf");

            holder.audioButton.setTypeface(iconTypeface);
            holder.videoButton.setTypeface(iconTypeface);
            holder.playButton.setTypeface(iconTypeface);
            holder.infoButton.setTypeface(iconTypeface);

            holder.audioButton.setOnClickListener(audioListener);
            holder.videoButton.setOnClickListener(videoListener);
            holder.playButton.setOnClickListener(playListener);
            holder.infoButton.setOnClickListener(infoListener);
        } else {
            holder.cardRoot.setOnClickListener(youtubeListener);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(DownloadViewHolder holder, int position) {
        final DownloadItem item = items.get(position);

        holder.titleView.setText(item.title);
        holder.subtitleView.setText(item.subtitle);
        holder.duration.setText(item.formatDuration());

        ImageLoader.with(context).load(item.imageUrl).transform(new ThumbnailTransformation(thumbRadius, 0)).fit().dontAnimate().tag("thumb").into(holder.thumbnailView);

        if (!passiveMode) {
            // The tags let one shared listener map a click back to this item, even after the
            // holder is rebound to another position.
            holder.audioButton.setTag(item.key);
            holder.videoButton.setTag(item.key);
            holder.playButton.setTag(item.key);
            holder.infoButton.setTag(item.key);
            // The info button has no status, so its tint is set to the same grey on every bind.
            holder.infoButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_400)));

            // Download status: 7 and 5 preparing, 4 downloading, 3 downloaded, 0 not downloaded, -1 error, 2 preparing
            if (item.audioStatus == 7 || item.audioStatus == 5) {
                // The branches are checked in order, so statuses 7 and 5 (preparing, dimmed to
                // 60%) and 4 (downloading) take priority over the enabled flag below.
                holder.audioButton.setText(Utils.getString(context, R.string.icon_preparing));
                setViewAlpha(holder.audioButton, 0.6f);
                holder.audioButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_500)));
            } else if (item.audioStatus == 4) {
                // The downloading string is a format pattern filled with audioProgress.
                holder.audioButton.setText(String.format(Utils.getString(context, R.string.downloading), item.audioProgress));
                setViewAlpha(holder.audioButton, 1f);
                holder.audioButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_700)));
            } else if (item.audioStatus == 3 || item.isAudioEnabled()) {
                // Reached for status 3 or whenever audioEnabled is true, unless an earlier branch
                // matched. For example, status 0 with audioEnabled true still shows the downloaded
                // icon.
                holder.audioButton.setText(Utils.getString(context, R.string.icon_downloaded));
                setViewAlpha(holder.audioButton, 1f);
                holder.audioButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_800)));
            } else if (item.audioStatus == 0) {
                holder.audioButton.setText(Utils.getString(context, R.string.audio_download));
                setViewAlpha(holder.audioButton, 1f);
                holder.audioButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_500)));
            } else if (item.audioStatus == -1) {
                // Status -1 shows the error icon on red. Status 2 below also uses red, but with
                // the preparing icon.
                setViewAlpha(holder.audioButton, 1f);
                holder.audioButton.setText(Utils.getString(context, R.string.icon_download_error));
                holder.audioButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_500)));
            } else if (item.audioStatus == 2) {
                setViewAlpha(holder.audioButton, 1f);
                holder.audioButton.setText(Utils.getString(context, R.string.icon_preparing));
                holder.audioButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_500)));
            }

            // Video follows the same status order as audio, with purple tints instead of blue.
            if (item.videoStatus == 7 || item.videoStatus == 5) {
                holder.videoButton.setText(Utils.getString(context, R.string.icon_preparing));
                setViewAlpha(holder.videoButton, 0.6f);
                holder.videoButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_500)));
            } else if (item.videoStatus == 4) {
                holder.videoButton.setText(String.format(Utils.getString(context, R.string.downloading), item.videoProgress));
                setViewAlpha(holder.videoButton, 1f);
                holder.videoButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_700)));
            } else if (item.videoStatus == 3 || item.isVideoEnabled()) {
                // As with audio, videoEnabled alone is enough to show the downloaded icon.
                holder.videoButton.setText(Utils.getString(context, R.string.icon_downloaded));
                setViewAlpha(holder.videoButton, 1f);
                holder.videoButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_800)));
            } else if (item.videoStatus == 0) {
                holder.videoButton.setText(Utils.getString(context, R.string.video_download));
                setViewAlpha(holder.videoButton, 1f);
                holder.videoButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_500)));
            } else if (item.videoStatus == -1) {
                holder.videoButton.setText(Utils.getString(context, R.string.icon_download_error));
                setViewAlpha(holder.videoButton, 1f);
                holder.videoButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_500)));
            } else if (item.videoStatus == 2) {
                setViewAlpha(holder.videoButton, 1f);
                holder.videoButton.setText(Utils.getString(context, R.string.icon_preparing));
                holder.videoButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_500)));
            }

            // Play status: 3 and 1 preparing, 2 playing, 0 stopped
            if (item.playStatus == 3 || item.playStatus == 1) {
                // Play statuses 3 and 1 are shown the same way, dimmed. Status 2 turns the button
                // into a stop button, and 0 restores play.
                holder.playButton.setText(Utils.getString(context, R.string.icon_preparing));
                setViewAlpha(holder.playButton, 0.6f);
                holder.playButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_500)));
            } else if (item.playStatus == 2) {
                holder.playButton.setText(Utils.getString(context, R.string.stop_string_name));
                setViewAlpha(holder.playButton, 1f);
                holder.playButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_800)));
            } else if (item.playStatus == 0) {
                holder.playButton.setText(Utils.getString(context, R.string.play_string_name));
                setViewAlpha(holder.playButton, 1f);
                holder.playButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_500)));
            }
        } else {
            // Passive mode tags only the card root, which youtubeListener reads.
            holder.cardRoot.setTag(item.key);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag holds the boxed key set in onBindViewHolder, so it unboxes to an int. If the
            // item has since left the list, the click is ignored.
            int key = (int) v.getTag();
            DownloadItem item = findByKey(key);
            if (item != null) {
                itemActionListener.onAudioClick(item);
            }
        }
    }

    private class VideoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Same lookup as the audio listener, forwarding to onVideoClick.
            int key = (int) v.getTag();
            DownloadItem item = findByKey(key);
            if (item != null) {
                itemActionListener.onVideoClick(item);
            }
        }
    }

    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Same lookup, forwarding to onPlayClick. The item's playStatus itself is changed only
            // by setPlayStatus.
            int key = (int) v.getTag();
            DownloadItem item = findByKey(key);
            if (item != null) {
                itemActionListener.onPlayClick(item);
            }
        }
    }

    private class InfoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Same lookup, forwarding to onInfoClick.
            int key = (int) v.getTag();
            DownloadItem item = findByKey(key);
            if (item != null) {
                itemActionListener.onInfoClick(item);
            }
        }
    }

    private class YoutubeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Builds the page address by appending the item's videoId to a base URL string
            // resource, then starts an ACTION_VIEW intent from the clicked view's context.
            int key = (int) v.getTag();
            DownloadItem item = findByKey(key);
            if (item != null) {
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getString(context,
                        R.string.youtube_base_url) + item.videoId)));
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so these listeners exist before any
     * holder is created, and every row shares them.
     */
    private final View.OnClickListener audioListener = new AudioClickListener();
    private final View.OnClickListener videoListener = new VideoClickListener();
    private final View.OnClickListener playListener = new PlayClickListener();
    private final View.OnClickListener infoListener = new InfoClickListener();
    private final View.OnClickListener youtubeListener = new YoutubeClickListener();

    private static void setViewAlpha(View view, float alpha) {
        // setAlpha exists only from Honeycomb on. On older versions the call is skipped and the
        // view stays fully opaque.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) view.setAlpha(alpha);
    }
}
