package com.landerex.download;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.DownloadViewHolder> {
    private ArrayList<DownloadItem> items;

    private Context context;
    private int thumbSize;

    private ItemActionListener itemActionListener;

    private boolean passiveMode;

    public interface ItemActionListener {
        void onAudioClick(DownloadItem item);
        void onVideoClick(DownloadItem item);
        void onPlayClick(DownloadItem item);
        void onInfoClick(DownloadItem item);
    }

    public static class DownloadViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public TextView textView2;
        public TextView duration;
        public RelativeLayout cardRoot;

        public ImageView imageView;

        public AppCompatButton button001;
        public AppCompatButton button002;
        public AppCompatButton button003;
        public AppCompatButton button004;

        public DownloadViewHolder(View v) {
            super(v);
            cardRoot = (RelativeLayout) v.findViewById(R.id.card_root_layout);

            textView = (TextView) v.findViewById(R.id.textView);
            duration = (TextView) v.findViewById(R.id.duration);
            imageView = (ImageView) v.findViewById(R.id.imageView);
            textView2 = (TextView) v.findViewById(R.id.textView2);

            try {
                button001 = (AppCompatButton) v.findViewById(R.id.button_001);
                button002 = (AppCompatButton) v.findViewById(R.id.button_002);
                button003 = (AppCompatButton) v.findViewById(R.id.button_003);
                button004 = (AppCompatButton) v.findViewById(R.id.button_004);
                button004.setText(Utils.getString(button004.getContext(), R.string.info_string_name));
            } catch (Exception ignored) {}
        }
    }

    public DownloadListAdapter(ArrayList<DownloadItem> items,
                               Context context,
                               ItemActionListener itemActionListener,
                               boolean passiveMode) {
        this.items = items;
        this.context = context;
        thumbSize = dpToPx(4);
        this.itemActionListener = itemActionListener;
        this.passiveMode = passiveMode;
    }

    public void setItems(ArrayList<DownloadItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(ArrayList<DownloadItem> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        this.items = new ArrayList<>();
        notifyDataSetChanged();
    }

    public int dpToPx(int dp) {
        return Math.round(context.getResources().getDisplayMetrics().xdpi / 160.0F * dp);
    }

    public DownloadItem findByVideoId(String videoId) {
        for (DownloadItem item : items) {
            if (item.videoId.equals(videoId)) {
                return item;
            }
        }

        return null;
    }

    public DownloadItem findByKey(int key) {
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
        int i = 0;
        for (DownloadItem item : items) {
            if (item.key == key) {
                item.statusText = statusText;
                notifyItemChanged(i);
            }
            i = i + 1;
        }
    }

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
        if (passiveMode) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_row_passive, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_row_active, parent, false);
        }
        DownloadViewHolder holder = new DownloadViewHolder(v);

        if (!passiveMode) {
            Typeface materialIconsTypeface = TypefaceCache.loadTypeface(holder.button001.getContext(), "fontawesome.ttf");

            holder.button001.setTypeface(materialIconsTypeface);
            holder.button002.setTypeface(materialIconsTypeface);
            holder.button003.setTypeface(materialIconsTypeface);
            holder.button004.setTypeface(materialIconsTypeface);

            holder.button001.setOnClickListener(audioListener);
            holder.button002.setOnClickListener(videoListener);
            holder.button003.setOnClickListener(playListener);
            holder.button004.setOnClickListener(infoListener);
        } else {
            holder.cardRoot.setOnClickListener(youtubeListener);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(DownloadViewHolder holder, int position) {
        final DownloadItem item = items.get(position);

        holder.textView.setText(item.title);
        holder.textView2.setText(item.subtitle);
        holder.duration.setText(item.formatDuration());

        ImageLoader.with(context).load(item.imageUrl).transform(new ThumbnailTransformation(thumbSize, 0)).fit().dontAnimate().tag("thumb").into(holder.imageView);

        if (!passiveMode) {
            holder.button001.setTag(item.key);
            holder.button002.setTag(item.key);
            holder.button003.setTag(item.key);
            holder.button004.setTag(item.key);
            holder.button004.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_400)));

            // Download status: 7 and 5 preparing, 4 downloading, 3 downloaded, 0 not downloaded, -1 error, 2 preparing
            if (item.audioStatus == 7 || item.audioStatus == 5) {
                holder.button001.setText(Utils.getString(context, R.string.icon_preparing));
                setViewAlpha(holder.button001, 0.6f);
                holder.button001.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_500)));
            } else if (item.audioStatus == 4) {
                holder.button001.setText(String.format(Utils.getString(context, R.string.downloading), item.audioProgress));
                setViewAlpha(holder.button001, 1f);
                holder.button001.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_700)));
            } else if (item.audioStatus == 3 || item.isAudioEnabled()) {
                holder.button001.setText(Utils.getString(context, R.string.icon_downloaded));
                setViewAlpha(holder.button001, 1f);
                holder.button001.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_800)));
            } else if (item.audioStatus == 0) {
                holder.button001.setText(Utils.getString(context, R.string.audio_download));
                setViewAlpha(holder.button001, 1f);
                holder.button001.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_500)));
            } else if (item.audioStatus == -1) {
                setViewAlpha(holder.button001, 1f);
                holder.button001.setText(Utils.getString(context, R.string.icon_download_error));
                holder.button001.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_500)));
            } else if (item.audioStatus == 2) {
                setViewAlpha(holder.button001, 1f);
                holder.button001.setText(Utils.getString(context, R.string.icon_preparing));
                holder.button001.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_500)));
            }

            if (item.videoStatus == 7 || item.videoStatus == 5) {
                holder.button002.setText(Utils.getString(context, R.string.icon_preparing));
                setViewAlpha(holder.button002, 0.6f);
                holder.button002.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_500)));
            } else if (item.videoStatus == 4) {
                holder.button002.setText(String.format(Utils.getString(context, R.string.downloading), item.videoProgress));
                setViewAlpha(holder.button002, 1f);
                holder.button002.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_700)));
            } else if (item.videoStatus == 3 || item.isVideoEnabled()) {
                holder.button002.setText(Utils.getString(context, R.string.icon_downloaded));
                setViewAlpha(holder.button002, 1f);
                holder.button002.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_800)));
            } else if (item.videoStatus == 0) {
                holder.button002.setText(Utils.getString(context, R.string.video_download));
                setViewAlpha(holder.button002, 1f);
                holder.button002.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_500)));
            } else if (item.videoStatus == -1) {
                holder.button002.setText(Utils.getString(context, R.string.icon_download_error));
                setViewAlpha(holder.button002, 1f);
                holder.button002.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_500)));
            } else if (item.videoStatus == 2) {
                setViewAlpha(holder.button002, 1f);
                holder.button002.setText(Utils.getString(context, R.string.icon_preparing));
                holder.button002.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_500)));
            }

            // Play status: 3 and 1 preparing, 2 playing, 0 stopped
            if (item.playStatus == 3 || item.playStatus == 1) {
                holder.button003.setText(Utils.getString(context, R.string.icon_preparing));
                setViewAlpha(holder.button003, 0.6f);
                holder.button003.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_500)));
            } else if (item.playStatus == 2) {
                holder.button003.setText(Utils.getString(context, R.string.stop_string_name));
                setViewAlpha(holder.button003, 1f);
                holder.button003.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_800)));
            } else if (item.playStatus == 0) {
                holder.button003.setText(Utils.getString(context, R.string.play_string_name));
                setViewAlpha(holder.button003, 1f);
                holder.button003.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_500)));
            }
        } else {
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
            int key = (int) v.getTag();
            DownloadItem item = findByKey(key);
            if (item != null) {
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getString(context,
                        R.string.youtube_base_url) + item.videoId)));
            }
        }
    }

    private final View.OnClickListener audioListener = new AudioClickListener();
    private final View.OnClickListener videoListener = new VideoClickListener();
    private final View.OnClickListener playListener = new PlayClickListener();
    private final View.OnClickListener infoListener = new InfoClickListener();
    private final View.OnClickListener youtubeListener = new YoutubeClickListener();

    private static void setViewAlpha(View view, float alpha) {
        if (Build.VERSION.SDK_INT >= 11) view.setAlpha(alpha);
    }
}
