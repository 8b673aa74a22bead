package com.dormeren.ansheedmp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a screen's playlist: title, date and duration, description, and the cache state of
 * each remote track from the given CacheSource; the current track is shown activated and in bold.
 * A tap goes to the screen's EpisodeClickListener, a long press builds its context menu through the
 * ContextMenuListener. A row may hold title_text, date_text, description_text, status_text and
 * download_progress; each is filled when present.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.AudioViewHolder> {

    /** Opens the track at a position (the adapter position; the screens ignore one below 0). */
    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    /** Fills the context menu of the row at a position. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** Marks a screen that refreshes the adapter on cache changes. */
    public interface AdapterCacheListener {
    }

    /** Marks a screen that refreshes the adapter on playlist changes. */
    public interface AdapterPlaylistListener {
    }

    /** The views of one row. */
    static class AudioViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView date;
        final TextView description;
        final TextView status;
        final ProgressBar progress;

        AudioViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            date = (TextView) row.findViewById(R.id.date_text);
            description = (TextView) row.findViewById(R.id.description_text);
            status = (TextView) row.findViewById(R.id.status_text);
            progress = (ProgressBar) row.findViewById(R.id.download_progress);
        }
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    private Playlist playlist;
    private CacheSource cacheSource;

    /** The adapter of a music list: no cache, the audio_list_row rows. */
    public PlaylistAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist) {
        this(context, clickListener, menuListener, playlist, null, R.layout.audio_list_row);
    }

    /** The adapter of a podcast list; cacheSource may be null. */
    public PlaylistAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, CacheSource cacheSource, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The source of the rows' cache states; null shows none. */
    public void setCacheSource(CacheSource cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    /** The item at a position, or null outside the playlist. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(rowLayoutResId, parent, false);
        final AudioViewHolder holder = new AudioViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onEpisodeClick(holder.getAdapterPosition());
                }
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (menuListener != null) {
                    menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(AudioViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        boolean current = position == playlist.getCurrentIndex();
        holder.itemView.setActivated(current);
        if (holder.title != null) {
            holder.title.setText(item.title);
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        setText(holder.date, getDateAndDuration(item));
        setText(holder.description, item.description != null ? Html.fromHtml(item.description).toString().trim() : "");
        CacheItem.CacheState state = null;
        if (cacheSource != null && item.isRemote() && !item.isLiveStream()) {
            state = cacheSource.getStatus(item.uri);
        }
        if (state == null) {
            state = CacheItem.CacheState.NONE;
        }
        setText(holder.status, getStatusText(state));
        if (holder.progress != null) {
            holder.progress.setIndeterminate(true);
            holder.progress.setVisibility(state == CacheItem.CacheState.DOWNLOADING ? View.VISIBLE : View.GONE);
        }
    }

    /** The text of a cache state; playback states show none, the current track is set off by itself. */
    private String getStatusText(CacheItem.CacheState state) {
        switch (state) {
            case STREAMING:
            case PLAYING:
            case PAUSED:
            case STOPPED:
                return "";
            default:
                return state.getLabel(context);
        }
    }

    /** The item's date (as the locale writes it when it is a full date) and its duration, either one alone, or "". */
    private String getDateAndDuration(AudioItem item) {
        String text = item.date != null ? item.date.trim() : "";
        Date date = text.length() > 4 ? DateParser.parse(text) : null;
        if (date != null) {
            text = DateFormat.getMediumDateFormat(context).format(date);
        }
        if (item.duration > 0) {
            String duration = FormatUtils.formatSeconds(item.duration);
            text = text.length() > 0 ? text + " \u00b7 " + duration : duration;
        }
        return text;
    }

    /** Shows the text in the view, or hides the view when the text is empty. */
    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
