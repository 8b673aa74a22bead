package com.dormeren.ansheedmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeren.ansheedmp3.AudioService.PlaybackState;
import com.dormeren.ansheedmp3.CacheItem.CacheState;

import java.util.Date;

/**
 * Activity showing the details and playback controls of a single podcast episode.
 */
public class Podcast32476_Episode extends AndromoActivity
{
    // ****************************************************************************************************
    // Nested Classes
    // ****************************************************************************************************

    private class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick( View v )
        {
            pausePlayback();
        }
    }

    /**
     * Plays with the default play mode read in onStart.
     */
    private class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick( View v )
        {
            startPlayback( playerType );
            
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Follows download progress, cancellation and errors for the shown episode. It is registered
     * in onStart and unregistered in onStop.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            
            if( "com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.dormeren.ansheedmp3.extra.FROM_URI" );
                
                // Broadcasts for other episodes are ignored. getCurrentUri returns "" when nothing
                // is shown, and the length check keeps an empty FROM_URI from matching that.
                if( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentUri() ) )
                {
                    long progressBytes = intent.getLongExtra( "com.dormeren.ansheedmp3.extra.PROGRESS_BYTES", 0 );
                    long totalBytes = intent.getLongExtra( "com.dormeren.ansheedmp3.extra.TOTAL_BYTES", 0 );
    
                    // A total of 0 means the size is unknown, and it is also the default when the
                    // extra is missing. In that case only the byte count is shown and the progress
                    // bar is left untouched.
                    if( totalBytes > 0 )
                    {
                        setStatusMessage( FormatUtils.formatProgress( context, progressBytes, totalBytes, context.getString( R.string.downloading_x_of_y_bytesize ) ) );
                        
                        // ProgressBar takes int values while the byte counts are long, so both are
                        // converted to the same kilobyte unit before setting max and progress.
                        int progressKBytes = FormatUtils.toKilobytes( progressBytes );
                        int totalKBytes = FormatUtils.toKilobytes( totalBytes );
                        
                        // Is the progress indicator available?
                        if( downloadProgress == null )
                            downloadProgress = findViewById( R.id.download_progress );
                                                
                        if( downloadProgress != null )
                        {
                            downloadProgress.setMax( totalKBytes );
                            downloadProgress.setProgress( progressKBytes );
                            // The bar hides itself once progress reaches the total, so the last
                            // progress broadcast hides it even without a completion broadcast.
                            downloadProgress.setVisibility( progressKBytes >= totalKBytes ? View.GONE : View.VISIBLE );
                        }
                    }
                    else
                    {
                        setStatusMessage( FormatUtils.formatProgress( context, progressBytes, context.getString( R.string.downloading_x_bytesize ) ) );
                    }
                    
                    // Since the current state may have changed, refresh menu items.
                    updateMenuItems();
                }
            }
            else if( "com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.dormeren.ansheedmp3.extra.FROM_URI" );

                if( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentUri() ) )
                {
                    setStatusText( CacheState.CANCELLED );
                    hideDownloadProgress();
                    
                    // Since the current state may have changed, refresh menu items.
                    updateMenuItems();
                }
            }
            else if( "com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.dormeren.ansheedmp3.extra.FROM_URI" );

                if( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentUri() ) )
                {
                    String message = intent.getStringExtra( "com.dormeren.ansheedmp3.extra.ERROR_MESSAGE" );

                    // A missing or empty ERROR_MESSAGE falls back to the generic ERROR label.
                    if( message != null && message.length() > 0 )
                    {
                        setStatusMessage( context.getString( R.string.error_message, message ) );
                    }
                    else
                    {
                        setStatusText( CacheState.ERROR );
                    }
                    
                    hideDownloadProgress();
                    
                    // Since the current state may have changed, refresh menu items.
                    updateMenuItems();
                }
            }
        }
    }
        
    /**
     * Follows playback state, position and track changes reported by AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if( "com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals( action ) )
            {
                String state = intent.getStringExtra( "com.dormeren.ansheedmp3.extra.STATE" );
                int playerType = intent.getIntExtra( "com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0 );
                AudioItem item = intent.getParcelableExtra( "com.dormeren.ansheedmp3.extra.CURRENT_ITEM" );
                
                // Is this for the current track?
                if( playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs( playlist.getCurrentItem() ) )
                {
                    // The STATE extra must hold the exact name of a PlaybackState constant.
                    // Enum.valueOf throws on null and on any other string.
                    updatePlaybackState( PlaybackState.valueOf( state ) );
                    
                    if( PlaybackState.valueOf( state ) == PlaybackState.Playing )
                    {
                        // Start playing so update goto item.
                        updateGotoItem();
                    }
                }
                else
                {
                    // Reset controls and seekbar.
                    resetSeekBar();
                    updateControls( false );
                    
                    startBlink();
                }
            }
            else if( "com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // POSITION_CHANGED identifies the track by the FILE extra, not FROM_URI.
                String fromUri = intent.getStringExtra( "com.dormeren.ansheedmp3.extra.FILE" );
                
                if( isCurrentUri( fromUri ) )
                {
                    // Update seekbar.
                    int position = intent.getIntExtra( "com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0 );
                    
                    if( getSeekBar() != null )
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( FormatUtils.formatTime( position ) );
                    }
    
                    // Update progress in cache.
                    if( audioCacheService != null )
                    {
                        // Stored per URI so the seekbar shows the same spot when the track is
                        // reopened.
                        audioCacheService.setProgress( fromUri, position );
                    }
                }
            }
            else if( "com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                // Nothing to update.
            }
            else if( "com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals( action ) )
            {
                int trackIndex = intent.getIntExtra( "com.dormeren.ansheedmp3.extra.TRACK_INDEX", -1 );
                
                // Is this a new track of this playlist?
                if( isPlayingPlaylist() && trackIndex != Podcast32476_Episode.this.trackIndex )
                {
                    // Update the GUI for the next/previous track.
                    showTrack( trackIndex );
                }
            }
            else if( "com.dormeren.ansheedmp3.broadcast.ERROR".equals( action ) )
            {
                // Errors are only shown while the audio service is bound.
                if( audioService != null )
                {
                    // Set error message.
                    setStatusText( CacheItem.CacheState.ERROR );
                }
            }
        }
    }

    /**
     * Follows cache file loads and the download and delete status of the shown episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            
            if( "com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals( action ) )
            {
                // Was one of this activity's cache files loaded?
                String filename = intent.getStringExtra( "com.dormeren.ansheedmp3.extra.FILENAME" );
                // These are the two files this activity loads into the cache service.
                if( filename != null && ( filename.equals( "audio_cache.dat" ) || filename.equals( "Podcast32476_cache.dat" ) ) )
                {
                    // Since the current state may have changed, refresh menu items.
                    updateMenuItems();
                }
            }
            else if( "com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADING".equals( action ) )
            {
                // Is this for this activity?
                String fromUri = intent.getStringExtra( "com.dormeren.ansheedmp3.extra.FROM_URI" );
                if( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentUri() ) )
                {
                    // Since the current state may have changed, refresh menu items.
                    updateMenuItems();
                }
            }
            else if( "com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals( action ) || "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) )
            {
                // Is this for this activity?
                String fromUri = intent.getStringExtra( "com.dormeren.ansheedmp3.extra.FROM_URI" );
                if( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentUri() ) )
                {
                    // Since the current state may have changed, refresh menu items.
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText( CacheState.DOWNLOADED );

                    if( fromUri != null && audioCacheService != null && playlist != null )
                    {
                        // Save the progress in the current track.
                        int progressMillis = -1;
                        if( isCurrentTrackPlaying() )
                        {
                            progressMillis = audioService.getPosition();
                        }
                        // -1 marks that no position is known because the audio service is not
                        // on this episode. In that case only the status is stored.
                        if( progressMillis != -1 )
                        {
                            audioCacheService.setProgressAndStatus( fromUri, progressMillis, CacheState.DOWNLOADED );
                        }
                        else
                        {
                            audioCacheService.setStatus( fromUri, CacheState.DOWNLOADED );                            
                        }
                    }
                }
            }
            else if( "com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals( action ) )
            {
                // Is this for this activity?
                String fromUri = intent.getStringExtra( "com.dormeren.ansheedmp3.extra.FROM_URI" );
                if( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentUri() ) )
                {
                    // Show status after delay.
                    setStatusMessage( context.getString( R.string.status_deleted ) );
                    
                    if( handler != null )
                    {
                        // The "deleted" message stays for 4500 ms. After that the status is
                        // rebuilt from the service's play state or, failing that, from the cache.
                        handler.postDelayed( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if( audioService != null )
                                {
                                    // Is audio playing?
                                    if( audioService.isPlaying() )
                                    {
                                        setStatusText( CacheState.PLAYING );
                                    }
                                    // Is audio paused?
                                    else if( audioService.isPaused() )
                                    {
                                        setStatusText( CacheState.PAUSED );
                                    }
                                    else
                                    {
                                        // Restore status text.
                                        if( audioCacheService != null )
                                            setStatusText( audioCacheService.getStatus( getCurrentUri() ) );
                                    }
                                }
                                else
                                {
                                    // Restore status text.
                                    if( audioCacheService != null )
                                        setStatusText( audioCacheService.getStatus( getCurrentUri() ) );
                                }

                                // Since the current state may have changed, refresh menu items.
                                updateMenuItems();
                            }
                        }, 4500 );
                    }
                    
                    Toast.makeText( Podcast32476_Episode.this, context.getString( R.string.downloaded_file_deleted ), Toast.LENGTH_LONG ).show();
                }
            }
            else if( "com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals( action ) )
            {
                // Is this for this activity?
                String fromUri = intent.getStringExtra( "com.dormeren.ansheedmp3.extra.FROM_URI" );
                if( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentUri() ) )
                {
                    setStatusText( CacheState.CANCELLED );

                    // Since the current state may have changed, refresh menu items.
                    updateMenuItems();
                }
            }
            else if( "com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals( action ) )
            {
                // Is this for this activity?
                String fromUri = intent.getStringExtra( "com.dormeren.ansheedmp3.extra.FROM_URI" );
                if( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentUri() ) )
                {
                    String message = intent.getStringExtra( "com.dormeren.ansheedmp3.extra.ERROR_MESSAGE" );

                    if( message != null && message.length() > 0 )
                    {
                        setStatusMessage( context.getString( R.string.error_message, message ) );
                    }
                    else
                    {
                        setStatusText( CacheState.ERROR );
                    }

                    // Since the current state may have changed, refresh menu items.
                    updateMenuItems();
                }
            }
            else if( "com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals( action ) )
            {
                // Is this for this activity?
                String fromUri = intent.getStringExtra( "com.dormeren.ansheedmp3.extra.FILE" );

                // STATUS_CHANGE also identifies the track by the FILE extra.
                if( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentUri() ) )
                {
                    String statusChange = intent.getStringExtra( "com.dormeren.ansheedmp3.extra.STATUS" );
                    
                    if( statusChange != null )
                    {
                        // A non-null STATUS that is not the name of a CacheState constant throws
                        // from valueOf, as with the playback state above.
                        CacheState status = CacheState.valueOf( statusChange );

                        setStatusText( status );
                        updateMenuItems();
                    }
                }
            }
        }
    }
    
    // ****************************************************************************************************
    // Constants
    // ****************************************************************************************************

    /** Context menu item ids. */
    private static final int PLAY_ONCE_DOWNLOADED = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int STREAM = 14;
    private static final int PLAY = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int REWIND = 18;
    private static final int DELETE = 19;

    // ****************************************************************************************************
    // Member Variables
    // ****************************************************************************************************

    private static AndromoActivity.ActivityHelper parentLookup = new AndromoActivity.ActivityHelper();
    
    private static boolean downloadEnabled;
    
    /**
     * -1 until the theme is looked up in onCreate.
     */
    int themeColor = -1;
    
    private int toolbarColor;

    /**
     * The current track.
     */
    private int trackIndex = -1;

    private boolean shareEnabled = false;
    
    private PlayerType playerType = PlayerType.STREAM;
    
    /** The Playlist, cached so we can perform background operations on it. */
    private Playlist playlist;
    
    private final Handler handler = new Handler();

    /**
     * Set when a bind is requested and cleared in onStop, so onStart does not issue a second bind.
     */
    private boolean audioServiceStarting;
    
    /** If the audio service is currently bound, this is its instance. */
    private AudioService audioService;

    /** True when the AudioService is connected. */
    private boolean serviceBound;

    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * If there is currently a binding to An audio cache service, this is its instance.
     */
    private AudioCacheService audioCacheService;
    
    private AudioCacheServiceReceiver audioCacheReceiver;
    
    private boolean audioCacheStarting;
    
    /** Binding state for AudioCacheService. */
    private boolean audioCacheBound;
    
    /** Manager for local broadcasts. */
    private LocalBroadcastManager localBroadcastManager;
    
    private FileDownloaderReceiver fileDownloaderReceiver;

    /** True when the time should be visible, used for blinking. */
    private boolean timeVisible;
    
    /**
     * ARGB white with alpha 0xDF, 223 of 255. It is used until the toolbar theme or swatch
     * supplies a tint.
     */
    private int tintColor = 0xDFFFFFFF;
        
    // ****************************************************************************************************
    // Member Variables (UI)
    // ****************************************************************************************************

    private MenuItem gotoCurrentTrackItem;

    private MenuItem downloadItem;
    
    private MenuItem cancelDownloadItem;
    
    private MenuItem deleteItem;

    private ProgressBar downloadProgress;
 
    private SeekBar seekBar;
    
    /** View displaying current track time. */
    private TextView currentTimeView;

    /** View displaying total track time. */
    private TextView totalTimeView;
    
    private TextView statusTextView;
    
    private ImageButton playButton;
    private ImageButton pauseButton;    
    private View buttonsView;

    // ****************************************************************************************************
    // Accessors / Mutators
    // ****************************************************************************************************

    private SeekBar getSeekBar()
    {
        if( seekBar == null )
            seekBar = findViewById( R.id.seekbar );
        
        return seekBar;
    }
    
    /**
     * Get the CacheState of the given URI from the cache service, falling back to the given state.
     * @param uri a String containing the URI to check
     * @param cacheState the CacheState used when the cache has none
     * @return a CacheState
     */
    private CacheState resolveCacheState( String uri, CacheState cacheState )
    {
        // The cache status, unless PAUSED, wins over the fallback. With NONE in the cache while playing, PLAYING
        // is shown; with DOWNLOADED, DOWNLOADED is shown. Without a cache service the fallback is
        // always used.
        CacheState cs = audioCacheService != null ? audioCacheService.getStatus( uri ) : CacheState.NONE;
        return cs != CacheState.NONE && cs != CacheState.PAUSED ? cs : cacheState;
    }

    private void setTintColor( int tintColor )
    {
        // -1 means use the toolbar theme's tint. Since -1 is also opaque white as a color, opaque
        // white can never be set through this parameter. If the theme has no toolbar_theme
        // attribute, the previous tint stays.
        if( tintColor == -1 )
        {
            // Default toolbar color. Use the tint color of the toolbar theme.
            int themeResId = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
            if( themeResId != 0 )
            {
                tintColor = ThemeUtils.getTextColor( ThemeUtils.createThemedContext( this, themeResId ) );
                this.tintColor = tintColor;
            }
        }
        else
        {
            this.tintColor = tintColor;
        }
        
        // Tint the play button.
        ImageView play = findViewById( R.id.play );
        if( play != null )
        {
            play.setColorFilter( this.tintColor, PorterDuff.Mode.SRC_IN );
        }

        // Tint the pause button.
        ImageView pause = findViewById( R.id.pause );
        if( pause != null )
        {
            pause.setColorFilter( this.tintColor, PorterDuff.Mode.SRC_IN );
        }

        // Set the color of the time.
        TextView time = findViewById( R.id.time_current );
        if( time != null )
        {
            time.setTextColor( this.tintColor );
        }

        // Set the color of the status text.
        TextView statusText = findViewById( R.id.status_text );
        if( statusText != null )
        {
            statusText.setTextColor( this.tintColor );
        }
       
        TextView timeTotal = findViewById( R.id.time_total );
        if( timeTotal != null )
        {
            timeTotal.setTextColor( this.tintColor );
        }

        // Set the color of the track count text.
        TextView trackText = findViewById( R.id.track_text );
        if( trackText != null )
        {
            trackText.setTextColor( this.tintColor );
        }

        // Set the color of the date text.
        TextView dateText = findViewById( R.id.date_text );
        if( dateText != null )
        {
            dateText.setTextColor( this.tintColor );
        }
    }
    
    // ****************************************************************************************************
    // Helper Methods
    // ****************************************************************************************************

    private void startAudioService( Intent intent )
    {
        // startService keeps playback running after onStop unbinds. A bind is requested only when
        // not already bound, and an already connected service just gets the seekbar refreshed.
        startService( intent );
        
        if( !serviceBound )
        {
            audioServiceStarting = true;
            bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }
        else
            setupSeekBar();
        
    }
    
    /**
     * Add a context menu item.
     * @param menu the Menu to be modified
     * @param itemId the constant identifying the menu to be added
     * @param stringId the resource id for the menu's title
     */
    private static void addMenuItem( ContextMenu menu, int itemId, int stringId )
    {
       // Ids stay unique within the menu, so adding an id that is already present is skipped.
       if( menu.findItem( itemId ) == null )
       {
           menu.add( Menu.NONE, itemId, Menu.NONE, stringId );
       }
    }

    private void setStatusText( CacheState status )
    {
        if( statusTextView == null )
            statusTextView = findViewById( R.id.status_text );

        if( statusTextView != null )
        {
            // No text is shown for the stopped and ready states.
            if( status == CacheState.STOPPED || status == CacheState.READY )
                statusTextView.setText( "" ); // No text
            else
                statusTextView.setText( status.getLabel( this ) );
        }
    }

    /**
     * Update controls based on the player state.
     * @param playing if <code>true</code>, show pause button, otherwise show play button.
     */
    private void updateControls( boolean playing )
    {
        if( playButton == null )
            playButton = findViewById( R.id.play );
        
        if( pauseButton == null )
            pauseButton = findViewById( R.id.pause );
        
        if( buttonsView == null )
        {
            buttonsView = findViewById( R.id.buttons );
        }
        
        if( buttonsView != null )
        {
            // The whole buttons area follows the visible button: a tap anywhere on it pauses while
            // playing and plays otherwise.
            buttonsView.setOnClickListener( playing ? pauseClickListener : playClickListener );
        }
        
        if( playButton != null )
        {
            playButton.setVisibility( playing ? View.GONE : View.VISIBLE );
        }
        
        if( pauseButton != null )
        {
            pauseButton.setVisibility( playing ? View.VISIBLE : View.GONE );
        }
    }

    private boolean canDownload( String uri )
    {
        if( audioCacheService == null )
        {
            return false;
        }
        
        CacheState cacheState = audioCacheService.getStatus( uri );
        
        // Downloads are refused while one is queued or running, once the file is cached, and while
        // it is marked PLAYING. Without a cache service nothing can be downloaded.
        return cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
    }

    /**
     * Show the information for a single track.
     * @param index the index of the track to show
     */
    private void showTrack( int index )
    {
        if( playlist != null )
        {
            AudioItem item = playlist.getItem( index );
            
            if( item != null )
            {
                // trackIndex must change before the calls below, since getCurrentUri,
                // updateMenuItems, updateGotoItem and syncPlaybackState read it to find the shown
                // item.
                this.trackIndex = index;
                
                String title = item.title;
                String subtitle = item.description;
                String trackCount = ""; // N of Y.
                String date = ""; // Published date of the track.
                
                // A parsable date is shown relative to now with minute resolution and
                // abbreviations. An unparsable one is shown as the raw string.
                if( item.date != null && item.date.length() > 0 )
                {
                    Date d = DateParser.parse( item.date );
                    Date now = new Date();
                    
                    if( d != null )
                    {
                        date = DateUtils.getRelativeTimeSpanString( d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH ).toString();
                    }
                    else
                        date = item.date;
                }
                
                // Set the title.
                TextView text = findViewById( R.id.title_text );
                if( text != null )
                    text.setText( title );
                
                // Show the track X of Y.
                text = findViewById( R.id.track_text );
                if( index != -1 && playlist != null )
                {
                    // Positions are 1-based for display: index 0 in a 12-item playlist gives the
                    // arguments 1 and 12.
                    trackCount = getString( R.string.x_of_y, index + 1, playlist.size() );                    
                    if( text != null )
                    {
                        text.setText( trackCount );
                        text.setVisibility( View.VISIBLE );
                    }
                }   
                else
                {
                    if( text != null )
                    {
                        text.setVisibility( View.GONE );
                    }
                }

                // Show the track date.
                text = findViewById( R.id.date_text );
                if( date != null && date.length() > 0 )
                {
                    if( text != null )
                    {
                        text.setText( date );
                        text.setVisibility( View.VISIBLE );
                    }
                }   
                else
                {
                    if( text != null )
                    {
                        text.setVisibility( View.GONE );
                    }
                }
                
                // Show the description.
                text = findViewById( R.id.description_text );
                if( text != null )
                {
                    if( subtitle == null )
                        subtitle = getString( R.string.no_description );
                    text.setText( subtitle );
                }
                
                // Show or hide the artist section; its text is empty, so it stays hidden.
                text = findViewById( R.id.artist_heading );
                View line = findViewById( R.id.artist_line );
                TextView artistText = findViewById( R.id.artist_text );
                if( "".length() > 0 )
                {
                    if( text != null )
                        text.setVisibility( View.VISIBLE );
                        
                    if( line != null )
                        line.setVisibility( View.VISIBLE );
                    
                    if( artistText != null )
                    {
                        artistText.setText( "" );
                        artistText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( text != null )
                        text.setVisibility( View.GONE );
                        
                    if( line != null )
                        line.setVisibility( View.GONE );
                    
                    if( artistText != null )
                    {
                        artistText.setVisibility( View.GONE );
                    }
                }
                
                // Set the cached text.
                refreshStatusText( item.uri );

                // Is a background DownloadTask active?
                CacheState cacheState = cacheStateOf( item.uri );
                // The progress bar stays only while this track is downloading, so no bar is left
                // over from the previous track.
                if( cacheState != CacheState.DOWNLOADING )
                {
                    hideDownloadProgress();
                }
                
                // Update the total time.
                if( item.duration > 0 )
                {
                    setTotalTimeText( FormatUtils.formatSeconds( item.duration ) );
                
                    // Set the maximum seekbar value.
                    if( getSeekBar() != null )
                    {
                        // The seekbar works in milliseconds, so duration is scaled by 1000: a
                        // duration of 95 gives a max of 95000. The int product holds durations up
                        // to 2,147,483.
                        seekBar.setMax( item.duration * 1000 );
                    }
                }
                
                // If it's cached, get the progress in case playback was paused.
                restoreSeekPosition( item.uri );

                // Is this for the current track?
                updateGotoItem();
                
                // Track changed. Update menu items.
                updateMenuItems();
                
                // Update the controls in case the playback state has changed.
                syncPlaybackState();
                
                getActivityTitleForAnalytics();
                new StringBuilder( "Podcast (" ).append( AppUtils.getActivityName( this, themeColor ) ).append( ")" );
            }
        }
    }

    private boolean isCurrentTrack()
    {
        // Compares against the current index of this activity's playlist, not the service's track
        // index.
        return ( playlist != null && playlist.getCurrentIndex() == trackIndex );
    }

    private boolean isQueuedOrDownloading( String uri )
    {
        if( audioCacheService == null )
        {
            return false;
        }

        CacheState cacheState = audioCacheService.getStatus( uri );

        return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
    }

    /**
     * @return true if the service is playing this playlist at the shown track
     */
    private boolean isCurrentTrackPlaying()
    {
        // Requires the same playlist and the same index in the service. It says nothing about
        // whether the service is actually playing or paused.
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && audioService.trackIndex == trackIndex;
    }

    private boolean isCurrentUri( String uri )
    {
        // A null or empty URI never counts as current.
        return uri != null && uri.length() > 0 && uri.equals( getCurrentUri() );
    }

    private CacheState cacheStateOf( String uri )
    {
        return audioCacheService != null ? audioCacheService.getStatus( uri ) : CacheState.NONE;
    }
    
    /**
     * PAUSED is written to the cache before the PAUSE intent, so the stored status is right before
     * the service's broadcast arrives. Nothing happens if the service is on another track.
     */
    private void pausePlayback()
    {
        
        // Is the current track playing?
        if( isCurrentTrackPlaying() )
        {
            // Set the status.
            if( audioCacheService != null )
            {
                audioCacheService.setStatus( getCurrentUri(), CacheState.PAUSED );
            }

            // Pause the current track.
            Intent intent = new Intent( "com.dormeren.ansheedmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class );
            startService( intent );
        }
    }
    
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    private boolean isDownloading( String uri )
    {
        if( audioCacheService == null )
        {
            return false;
        }
        
        CacheState cacheState = audioCacheService.getStatus( uri );
        
        return cacheState == CacheState.DOWNLOADING;
    }
    
    /**
     * Get the seek progress from the seekbar.
     * @return an integer containing the number of milliseconds into the track to seek from the beginning
     */
    private int getSeekProgress()
    {
        // Returns 0 when the seekbar is not found, so playback then starts from the beginning.
        if( getSeekBar() != null )
        {
            return seekBar.getProgress();
        }
        
        return 0;
    }
    
    private void setStatusMessage( String message )
    {
        if( statusTextView == null )
            statusTextView = findViewById( R.id.status_text );
    
        if( statusTextView != null )
        {
            statusTextView.setText( message );
        }
    }
    
    /**
     * Starts the shown track at the seekbar's position. Local files and assets always play. Remote
     * files play when cached or when playerType is STREAM, and otherwise are downloaded with
     * autoplay. Live remote items and invalid track indexes are ignored. The position travels in
     * SEEK_TO and is also stored in the cache before the service starts.
     */
    private void startPlayback( PlayerType playerType )
    {
        String uri = "";

        // Does the playlist exist?
        if( playlist != null && playlist.isValidIndex( trackIndex ) )
        {
            // Make sure the playlist is set.
            if( audioService != null )
            {
                // The playlist is handed to the service first so that TRACK_INDEX in the PLAY
                // intent refers to this activity's playlist.
                audioService.setPlaylist( playlist );
                audioService.playerType = 2;
                audioService.setActive( true );
            }
            
            // Get the current playable item.
            AudioItem item = playlist.getItem( trackIndex );
            
            if( item != null )
            {
                uri = item.uri;
                
                // Is it a local file?
                if( item.isLocal() || item.isAsset() )
                {
                    // Start autoplaying.
                    Intent intent = new Intent( "com.dormeren.ansheedmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
                    intent.putExtra( "com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex );
                    intent.putExtra( "com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2 );
                    
                    int progressMillis = getSeekProgress();

                    intent.putExtra( "com.dormeren.ansheedmp3.extra.SEEK_TO", progressMillis );
                    if( audioCacheService != null )
                        audioCacheService.setProgress( uri, progressMillis );

                    // The status is set before the service reports its real state through
                    // STATE_CHANGED.
                    setStatusText( CacheState.PLAYING );
                    
                    startAudioService( intent );
                }
                // A remote file.
                else if( !item.isLiveStream() && item.isRemote() )
                {
                    // The audio cache service must exist. It should have been created when the activity started.
                    if( audioCacheService != null )
                    {
                        // Is the file already cached?
                        if( audioCacheService.isCached( uri ) )
                        {
                            // Start autoplaying.
                            Intent intent = new Intent( "com.dormeren.ansheedmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
                            intent.putExtra( "com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex );
                            intent.putExtra( "com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2 );
                            
                            int progressMillis = getSeekProgress();
                            intent.putExtra( "com.dormeren.ansheedmp3.extra.SEEK_TO", progressMillis );
                            audioCacheService.setProgress( uri, progressMillis );
                           
                            // Set the initial status based on what the playback state will be.
                            setStatusText( audioService != null && isCurrentUri( audioService.getCurrentItem().uri ) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING );
                            
                            startAudioService( intent );
                        }
                        else
                        {
                            // If the user prefers to stream, attempt to play the track.
                            if( playerType == PlayerType.STREAM )
                            {
                                // Start autoplaying.
                                Intent intent = new Intent( "com.dormeren.ansheedmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
                                intent.putExtra( "com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex );
                                intent.putExtra( "com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2 );
                                
                                int progressMillis = getSeekProgress();
                                intent.putExtra( "com.dormeren.ansheedmp3.extra.SEEK_TO", progressMillis );
                                audioCacheService.setProgress( uri, progressMillis );

                                // Set the initial status based on what the playback state will be.
                                setStatusText( audioService != null && isCurrentUri( audioService.getCurrentItem().uri ) && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING );

                                startAudioService( intent );
                            }
                            else
                            {
                                // Can the file be downloaded?
                                if( canDownload( uri ) )
                                {
                                    // An empty URI is not downloaded, and no message is shown for
                                    // it. No message is shown either when canDownload refuses.
                                    if( uri != null && uri.length() > 0 )
                                    {
                                        // Make sure the external storage is available.
                                        if( StorageUtils.isExternalStorageAvailable() )
                                        {    
                                            // Remember the seek position for when playback starts.
                                            audioCacheService.setProgress( uri, getSeekProgress() );
                                            
                                            // Download the file and play it when done.
                                            if( !audioCacheService.downloadFile( uri, false, true, Podcast32476.createPlayPendingIntent( this, playlist, trackIndex, item.title, RequestCodes.next() ) ) )
                                            {
                                                Toast.makeText( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG ).show();
                                            }
                                        }
                                        else
                                        {
                                            Toast.makeText( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG ).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // The audio cache service is not available.
                        Toast.makeText( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG ).show();
                    }               
                }
            }
        }
    }
    
    private void refreshStatusText( String uri )
    {
        if( audioCacheService != null )
        {
            setStatusText( audioCacheService.getStatus( uri ) );            
        }
    }

    private void hideDownloadProgress()
    {
        if( downloadProgress == null )
        {
            downloadProgress = findViewById( R.id.download_progress );
        }
        
        if( downloadProgress != null )
        {
            downloadProgress.setVisibility( View.GONE );
        }
    }
    
    /**
     * A stored position of 0 or less leaves the seekbar and time label as they are.
     */
    private void restoreSeekPosition( String uri )
    {
        if( audioCacheService != null )
        {
            int progressMillis = audioCacheService.getProgress( uri );
            if( progressMillis > 0 )
            {
                if( getSeekBar() != null )
                {
                    seekBar.setProgress( progressMillis );
                    setCurrentTimeText( FormatUtils.formatTime( progressMillis ) );
                }    
            }
        }
    }

    /**
     * Show the menu item which goes to the currently playing item. 
     */
    private void updateGotoItem()
    {
        // Show/hide the goto current track item.
        if( gotoCurrentTrackItem != null )
        {
            // Is the menu item currently visible?
            boolean visible = gotoCurrentTrackItem.isVisible();
            
            // The item is visible only when the service plays this playlist and its current item
            // is not the one shown.
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack();
            
            // Update the visibility of the goto item.
            if( visible != shouldBeVisible )
            {
                gotoCurrentTrackItem.setVisible( shouldBeVisible );
                
                // Ensure the menu is redrawn.
                supportInvalidateOptionsMenu();
            }
        }    
    }

    private void setTotalTimeText( String text )
    {
        if( totalTimeView == null )
            totalTimeView = findViewById( R.id.time_total );
        if( totalTimeView != null )
        {
            totalTimeView.setText( text );
        }
    }
    
    /**
     * This handles menu changes driven by broadcasts and invalidates the menu only when a
     * visibility actually flips. The redraw that follows runs onPrepareOptionsMenu again.
     */
    private void updateMenuItems()
    {
        boolean needUpdate = false;
        
        if( audioCacheService == null || playlist == null )
        {
            if( downloadItem != null && downloadItem.isVisible() )
            {
                downloadItem.setVisible( false );
                needUpdate = true;
            }
            
            if( cancelDownloadItem != null && cancelDownloadItem.isVisible() )
            {
                cancelDownloadItem.setVisible( false );
                needUpdate = true;
            }
            
            if( deleteItem != null && deleteItem.isVisible() )
            {
                deleteItem.setVisible( false );
                needUpdate = true;
            }

            if( needUpdate )
            {
                supportInvalidateOptionsMenu();
            }
        }
        else
        {
            // The URI of the current track.
            String uri = getCurrentUri();
            
            // Get the file information for the current track.
            AudioItem item = playlist.getItem( trackIndex );
    
            // Download-related items only concern remote files that are not yet in the cache.
            boolean requestedDownload = item != null && item.isRemote() && !audioCacheService.isCached( uri );
            
            // Should the download menu item be visible?
            if( downloadItem != null )
            {
                // Is the menu item currently visible?
                boolean visible = downloadItem.isVisible();
                
                boolean shouldBeVisible = requestedDownload && canDownload( uri );
                
                // Update the visibility of the download item.
                if( visible != shouldBeVisible )
                {
                    downloadItem.setVisible( shouldBeVisible );
                    needUpdate = true;
                }
            }
            
            if( cancelDownloadItem != null )
            {
                // Is the menu item currently visible?
                boolean visible = cancelDownloadItem.isVisible();
                
                // True if the URI exists and is downloading.
                boolean shouldBeVisible = requestedDownload && isDownloading( uri );
                
                // Update the visibility of the cancel item.
                if( visible != shouldBeVisible )
                {
                    cancelDownloadItem.setVisible( shouldBeVisible );
                    needUpdate = true;
                }
            }
    
            if( deleteItem != null )
            {
                // Is the menu item currently visible?
                boolean visible = deleteItem.isVisible();
                
                boolean shouldBeVisible = item != null && item.isRemote() && audioCacheService.isCached( getCurrentUri() );
                
                // Update the visibility of the delete item.
                if( visible != shouldBeVisible )
                {
                    deleteItem.setVisible( shouldBeVisible );
                    needUpdate = true;
                }
            }
                    
            // Redraw the menu if any item changed.
            if( needUpdate )
            {
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    private void setCurrentTimeText( String text )
    {
        if( currentTimeView == null )
            currentTimeView = findViewById( R.id.time_current );
        
        if( currentTimeView != null )
            currentTimeView.setText( text );
    }
    
    /**
     * Returns "" rather than null when there is no playlist or no item at trackIndex.
     */
    private String getCurrentUri()
    {
        String uri = "";

        if( playlist != null )
        {
            AudioItem item = playlist.getItem( trackIndex );
            
            if( item != null )
                uri = item.uri;
        }
            
        return uri;
    }

    /**
     * Update the controls and status for a playback state reported by the service.
     * @param state the new PlaybackState
     */
    private void updatePlaybackState( AudioService.PlaybackState state )
    {
        // Update controls.
        updateControls( state == AudioService.PlaybackState.Playing );

        // Reflect the current state.
        if( state == AudioService.PlaybackState.Playing )
        {
            setupSeekBar();

            startBlink();

            CacheState status = resolveCacheState( getCurrentUri(), CacheState.PLAYING );

            setStatusText( status );
        }
        else if( state == AudioService.PlaybackState.Paused )
        {
            stopBlink();

            setStatusText( CacheState.PAUSED );
        }
        else if( state == AudioService.PlaybackState.Stopped )
        {
            resetSeekBar();

            startBlink();

            CacheState status = resolveCacheState( getCurrentUri(), CacheState.STOPPED );

            setStatusText( status );
        }
        else if( state == AudioService.PlaybackState.Preparing )
        {
            startBlink();

            // If the current track is remote...
            AudioItem item = playlist != null ? playlist.getItem( trackIndex ) : null;
            if( item != null && item.isRemote() )
            {
                // If it isn't cached...
                if( audioCacheService == null || !audioCacheService.isCached( item.uri ) )
                {
                    // The buffering message is only for remote files that must be streamed. Cached
                    // files skip it.
                    setStatusMessage( getString( R.string.buffering ) );
                }
            }
        }
    }

    /**
     * Applies the same per-state rules as updatePlaybackState to the state read from the bound
     * service. It does nothing while no service is bound.
     */
    private void syncPlaybackState()
    {
        if( audioService != null )
        {
            // Update controls.
            updateControls( audioService.isPlaying() );

            // Get the track state.
            AudioService.PlaybackState state = audioService.getState();
            
            // Reflect the current state.
            if( state == AudioService.PlaybackState.Playing )
            {
                setupSeekBar();
                
                startBlink();
                
                CacheState status = resolveCacheState( getCurrentUri(), CacheState.PLAYING );
                
                setStatusText( status );
            }
            else if( state == AudioService.PlaybackState.Paused )
            {
                stopBlink();
    
                setStatusText( CacheState.PAUSED );
            }
            else if( state == AudioService.PlaybackState.Stopped )
            {
                resetSeekBar();
                
                startBlink();
                
                CacheState status = resolveCacheState( getCurrentUri(), CacheState.STOPPED );
                
                setStatusText( status );
            }
            else if( state == AudioService.PlaybackState.Preparing )
            {
                startBlink();

                // If the current track is remote...
                AudioItem item = playlist != null ? playlist.getItem( trackIndex ) : null;
                if( item != null && item.isRemote() )
                {
                    // If it isn't cached...
                    if( audioCacheService == null || !audioCacheService.isCached( item.uri ) )
                    {
                        setStatusMessage( getString( R.string.buffering ) );
                    }
                }
            }
        }
    }

    private void resetSeekBar()
    {
        if( seekBar == null )
            seekBar = findViewById( R.id.seekbar );
        if( seekBar != null )
        {
            seekBar.setProgress( 0 );
        }
        
        setCurrentTimeText( "0:00" );
    }
    
    /**
     * Set up the seekbar and start the timer which updates its position.
     */
    private void setupSeekBar()
    {
        // The view is looked up afresh on every call instead of through getSeekBar.
        seekBar = findViewById( R.id.seekbar );
        
        if( seekBar != null && audioService != null )
        {
            // Is the audioService playing this playlist?
            // Is the audioService playing the current track?
            boolean playlistPlaying = playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
            boolean trackPlaying = audioService.trackIndex == trackIndex;
            
            // Setup the seekbar.
            String time;
            
            // Is the AudioService prepared for the current track?
            if( audioService.isPrepared() && playlistPlaying && trackPlaying )
            {
                // Set seek bar max.
                seekBar.setMax( audioService.getDuration() );
        
                // Update the progress.
                int progress = audioService.getPosition();
            
                if( progress > 0 )
                {
                    seekBar.setProgress( progress );
                    time = FormatUtils.formatTime( progress );
                }
                else
                {
                    seekBar.setProgress( 0 );
                    time = "0:00";
                }
    
                setCurrentTimeText( time );
    
                // Populate the total time label with the duration.
                int duration = audioService.getDuration();
                time = duration > 0 ? FormatUtils.formatTime( duration ) : "0:00";
                setTotalTimeText( time );
        
                // Is the audioService playing?
                if( audioService.isPlaying() )
                    seekBar.postDelayed( seekBarUpdater, 1000 );
            }
            else
            {
                AudioItem item = playlist != null ? playlist.getItem( trackIndex ) : null;
                
                if( audioCacheService != null && item != null )
                {
                    // Restore the previous position.
                    int progress = audioCacheService.getProgress( item.uri );
                    
                    if( progress > 0 )
                    {
                        seekBar.setProgress( progress );
                        time = FormatUtils.formatTime( progress );
                    }    
                    else
                    {
                        seekBar.setProgress( 0 );
                        time = "0:00";
                    }
    
                    setCurrentTimeText( time );                    
                }
                else
                    seekBar.setProgress( 0 );
            }
            
            // The listener is replaced on every setup call. The updater's own setProgress calls
            // also fire onProgressChanged with fromUser false, and the check below keeps them from
            // seeking the player.
            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
            {
                public void onStopTrackingTouch( SeekBar seekBar )
                {
                }
                
                public void onStartTrackingTouch( SeekBar seekBar )
                {
                }
                
                public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                {
                    // Only react to changes made by the user.
                    if( fromUser && audioService != null )
                    {
                        // Is the audioService playing this playlist?
                        // Is the audioService playing the current track?
                        boolean playlistPlaying = playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
                        boolean trackPlaying = audioService.trackIndex == trackIndex;
                        
                        // If the track is the one being shown and the AudioService is playing it, go to the new position.
                        if( playlistPlaying && trackPlaying )
                            audioService.seekTo( progress );
                        
                        // The position is shown and saved even when the service is on another
                        // track, so a later play of this track starts from the dragged point.
                        setCurrentTimeText( FormatUtils.formatTime( progress ) );

                        // Save the progress in the current track.
                        if( audioCacheService != null )
                        {
                            audioCacheService.setProgress( getCurrentUri(), progress );
                        }
                    }
                }
            });
            
            // Is the current track playing?
            boolean playing = audioService.isPlaying() && playlistPlaying && trackPlaying;
            
            // Reflect the current state.
            updateControls( playing );
        }
    }

    /**
     * Runs on the seekbar's message queue every 1000 ms and only re-posts itself while the service
     * is playing.
     */
    private Runnable seekBarUpdater = new Runnable()
    {
        public void run()
        {
            if( seekBar != null && audioService != null )
            {
                // Is the audioService playing or paused?
                boolean isActive = audioService.isPlaying() || audioService.isPaused();
                
                if( isActive )
                {
                    // Is the audioService playing the current track?
                    boolean playlistPlaying = playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
                    boolean trackPlaying = audioService.trackIndex == trackIndex;
                    
                    // If the track is the one being shown and the AudioService is playing it, update the progress.
                    if( playlistPlaying && trackPlaying )
                    {
                        int progress = audioService.getPosition();
                        // A position of 0 or less shows as "0:00".
                        if( progress > 0 )
                        {
                            seekBar.setProgress( progress );
                            setCurrentTimeText( FormatUtils.formatTime( progress ) );
                        }    
                        else
                        {
                            seekBar.setProgress( 0 );
                            setCurrentTimeText( "0:00" );
                        }
                    }
                    
                    // Is the audioService playing?
                    if( audioService.isPlaying() )
                        seekBar.postDelayed( seekBarUpdater, 1000 );
                }
            }
        }
    };
    
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        public final void onServiceConnected( ComponentName componentName, IBinder binder )
        {
            // The binder must be a ServiceBinder, since any other binder type fails this cast.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceReference.get();
            
            // Without a service instance, nothing is marked as bound.
            if( audioService == null )
                return;
            
            // Set bound connection.
            serviceBound = true;
            
            // Set up the seekbar now that the service is available.
            setupSeekBar();

            if( playlist != null )
            {
                // Check the playlist of the service.
                Playlist srvPlaylist = audioService.getPlaylist();
                if( srvPlaylist != null && srvPlaylist.size() != 0 )
                {
                    // Is the service using the same playlist?
                    if( playlist.isSamePlaylist( srvPlaylist ) )
                        // Use the service's playlist.
                        playlist = srvPlaylist;
                    else if( srvPlaylist.playbackState != PlaybackState.Preparing && srvPlaylist.playbackState != PlaybackState.Playing && srvPlaylist.playbackState != PlaybackState.Paused )
                    {
                        // The service's playlist is idle, so replace it.
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 2;
                    }
                }
                else
                {
                    // Set the playlist.
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();
                
                // Is the shown track paused?
                if( audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused )
                {
                    AudioItem item = playlist.getCurrentItem();
                    
                    if( item != null && item.isSameAs( audioService.getCurrentItem() ) )
                    {
                        stopBlink();
                    }
                }

                // The adoption below applies only when this activity had no playlist of its own.
                return;
            }
            
            // Use the service's playlist only if it is a podcast playlist started by this activity class.
            Playlist playlist = audioService.getPlaylist();
            if( playlist != null && playlist.size() > 0 )
            {
                // Is a podcast being played?
                if( audioService.getPlayerType() == 2 )
                {
                    String className = Podcast32476_Episode.this.getClass().getName();
        
                    // Does the activity class name match the one stored in the playlist?
                    if( className.equals( playlist.ownerClassName ) || className.contains( playlist.ownerName ) )
                    {
                        Podcast32476_Episode.this.playlist = playlist;
                        
                        // Show the specified track.
                        showTrack( Podcast32476_Episode.this.playlist.getCurrentIndex() );
                    }
                }
            }
        }

        public void onServiceDisconnected( ComponentName className )
        {
            // Disconnected, reset the state.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected( ComponentName className, IBinder binder )
        {
            ServiceBinder sb = (ServiceBinder) binder;
            
            audioCacheService = (AudioCacheService) sb.serviceReference.get();
            audioCacheBound = true;

            // The cache files are loaded before any status or progress is read, so those reads see
            // stored values.
            if( audioCacheService != null )
            {
                // Load the cache file.
                audioCacheService.load( "audio_cache.dat" );
                 
                // Load and merge the podcast cache file.
                audioCacheService.loadAndMerge( "Podcast32476_cache.dat" );

                if( playlist != null )
                {
                    // If cached, get the progress (in case playback was paused).
                    AudioItem item = playlist.getItem( trackIndex );
                    if( item != null )
                    {
                        refreshStatusText( item.uri );

                        // If the AudioService is not playing this track, restore the seek position.
                        boolean isTrackPlaying = audioService != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && audioService.trackIndex == trackIndex;
                        if( !isTrackPlaying )
                        {
                            restoreSeekPosition( item.uri );
                        }            
                    }
                    
                    // Update menu items now that this service is available.
                    updateMenuItems();
                }
            }
        }
        
        public void onServiceDisconnected( ComponentName className )
        {
            audioCacheBound = false;
            
            audioCacheService = null;
        }
    };
    
    private PlayClickListener playClickListener = new PlayClickListener();
    
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Performs one blink of the current time label.
     */
    private Runnable blinkTimeRunnable = new Runnable()
    {
        public void run()
        {
            if( currentTimeView != null )
            {
                // Each run shows or hides the label and flips the flag, so two runs make one
                // on/off cycle.
                currentTimeView.setVisibility( timeVisible ? View.VISIBLE : View.INVISIBLE );
                timeVisible = !timeVisible;
            }
        }    
    };

    /**
     * Field initializers run in textual order, so this must stay below blinkTimeRunnable or the
     * timer would receive null.
     */
    private BlinkTimer blinkTimer = new BlinkTimer( blinkTimeRunnable );
    
    private void stopBlink()
    {
        if( blinkTimer != null )
            blinkTimer.stop();
    }
    
    private void startBlink()
    {
        // Does nothing until currentTimeView has been looked up. The label is forced visible so a
        // blink that ended on the hidden phase does not leave it hidden.
        if( blinkTimer != null && currentTimeView != null )
        {
            blinkTimer.start();
    
            // Ensure the time label is visible.
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }
    
    // ****************************************************************************************************
    // AndromoActivity Members
    // ****************************************************************************************************

    /**
     * Get the activity title for Analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Podcast32476_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentLookup.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }    

    // ****************************************************************************************************
    // Activity Members
    // ****************************************************************************************************

    @Override
    protected boolean isDetailActivity() 
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    public void onBackPressed() 
    {
        finish();

        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        Intent intent;
        
        // PAUSE through DELETE return directly. PLAY, STREAM and a PLAY_ONCE_DOWNLOADED that finds
        // its item leave the switch and reach the code after it.
        switch( item.getItemId() )
        {
        case PLAY:
            // Start playback.
            startPlayback( playerType );
            break;

        case STREAM:
            // STREAM forces streaming for this one action, whatever the saved play mode.
            startPlayback( PlayerType.STREAM );
            break;
            
        case PAUSE:
            // Is the current track playing?
            if( isCurrentTrackPlaying() )
            {
                pausePlayback();
            }
            return true;

        case STOP:
            // Does the service play this playlist?
            if( isPlayingPlaylist() )
            {
                // Stop playback.
                intent = new Intent( "com.dormeren.ansheedmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class );
                startService( intent );
            }
            return true;

        case REWIND:
            // Reset the position to 0 if a track is playing.
            if( isPlayingPlaylist() )
            {
                // Reset accordingly.
                audioService.seekTo( 0 );
                
                // If there's a current progress, it needs to be reset.
                if( audioCacheService != null )
                {
                    if( playlist != null )
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if( audioItem != null )
                        {
                            // The stored progress of the service's current item is reset too, so a
                            // later resume does not jump back.
                            audioCacheService.setProgress( audioItem.uri, 0 );
                        }
                    }
                }
                
                // If we're currently playing, update the seekbar.
                if( getSeekBar() != null )
                {
                    // The seekbar is reset only when the shown track is the one that was rewound.
                    if( isCurrentTrackPlaying() )
                    {
                        // Reflect the current state.
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }
                }
            }
            return true;

        case DOWNLOAD:
            // Does the audio cache service exist?
            if( audioCacheService != null )
            {
                // Download based on the service.
                audioCacheService.download( getCurrentUri(), false );
            }
            else
            {
                // Ask the audio cache service to download the file.
                intent = new Intent( "com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                // Without a bound cache service, the request goes through the service's start
                // intent. AUTOPLAY false means download only.
                intent.putExtra( "com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri() );
                intent.putExtra( "com.dormeren.ansheedmp3.extra.AUTOPLAY", false );
                startService( intent );
            }
            return true;
    
        case PLAY_ONCE_DOWNLOADED:
            if( playlist != null )
            {
                // Get the shown item.
                AudioItem audioItem = playlist.getItem( trackIndex );
        
                if( audioItem != null )
                {    
                    // Create a pending intent that plays the track once it is downloaded.
                    int requestCode = RequestCodes.next();
                    PendingIntent pendingIntent = Podcast32476.createPlayPendingIntent( this, playlist, trackIndex, audioItem.title, requestCode );
                                    
                    if( audioCacheService != null )
                    {
                        // Download based on the service.
                        audioCacheService.downloadFile( getCurrentUri(), false, true, pendingIntent );
                    }
                    else
                    {
                        // Ask the audio cache service to download the file and autoplay it.
                        intent = new Intent( "com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                        intent.putExtra( "com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri() );
                        intent.putExtra( "com.dormeren.ansheedmp3.extra.AUTOPLAY", true );
                        intent.putExtra( "com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", pendingIntent );
                        startService( intent );
                    }
                    break;
                }
            }
            return true;
    
        case CANCEL_DOWNLOAD:
            // Does the audio cache service exist?
            if( audioCacheService != null )
            {
                // Cancel the download of the current file.
                audioCacheService.cancelDownload( getCurrentUri() );
            }
            return true;
            
        case DELETE:
            // Does the audio cache service exist?
            if( audioCacheService != null )
            {
                audioCacheService.deleteFile( getCurrentUri() );
            }
            else
            {
                // Ask the audio cache service to delete the file.
                intent = new Intent( "com.dormeren.ansheedmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                intent.putExtra( "com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri() );
                startService( intent );
            }
            return true;
            
        default:
            return super.onContextItemSelected( item );
        }
        
        getActivityTitleForAnalytics();
        
        return true;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Get the local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance( Podcast32476_Episode.this );
        
        // Set the title.
        setToolbarTitle( R.string.Podcast32476_activity_title );

        ViewStub stub = findViewById( R.id.music_controls );
        
        if( stub != null )
        {
            stub.setLayoutResource( R.layout.episode_controls );
                
            // The inflated root keeps the id from episode_controls instead of taking one from the
            // stub.
            stub.setInflatedId( View.NO_ID );
            View inflated = stub.inflate();
            
            if( inflated == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        if( playButton == null )
            playButton = findViewById( R.id.play );
        
        if( playButton != null )
        {
            playButton.setOnClickListener( playClickListener );
        
            registerForContextMenu( playButton );
        }
        
        if( pauseButton == null )
            pauseButton = findViewById( R.id.pause );
        
        if( pauseButton != null )
        {
            pauseButton.setOnClickListener( pauseClickListener );
        
            registerForContextMenu( pauseButton );
        }
        
        if( buttonsView == null )
            buttonsView = findViewById( R.id.buttons );
        
        if( buttonsView != null )
            registerForContextMenu( buttonsView );
        
        // Look up the theme for this podcast.
        if( themeColor == -1 )
            themeColor = AppUtils.getActivityIndex( this, "com.dormeren.ansheedmp3.Podcast32476" );
        
        if( savedInstanceState != null )
        {
            // Bundle.getInt returns 0 when "Track" is absent. The restored index is displayed
            // later by onStart, which prefers it over the intent's TRACK_INDEX.
            trackIndex = savedInstanceState.getInt( "Track" );

            if( playlist != null && trackIndex != -1 )
            {
                // Show the specified track.
                showTrack( trackIndex );
            }
        }
        
        // Was a track index provided?
        if( playlist != null && trackIndex == -1 )
        {
            // Get the item ID to show the details for.
            Intent intent = getIntent();
            if( intent != null )
            {
                int trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
                
                playlist = Podcast32476_PlaylistManager.getLoadedPlaylist();
                
                // Show the specified track.
                showTrack( trackIndex );
            }
        }

        // Initialize ad view and request an advertisement.
        AdLoader.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        // Make the volume keys control the media volume.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Apply the default tint color.
        setTintColor( -1 );
    }
    
    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
    {
        super.onCreateContextMenu( menu, v, menuInfo );

        if( menu == null )
            return;
        
        // Set the menu header.
        menu.setHeaderTitle( R.string.audio_context_menu_title );

        // Without both the cache service and a playlist, only the header is set and no items are
        // offered.
        if( audioCacheService != null && playlist != null )
        {
            AudioItem audioItem = playlist.getItem( trackIndex );

            // Is the current item a remote file that isn't cached?
            if( audioItem != null && audioItem.isRemote() && !audioCacheService.isCached( getCurrentUri() ) )
            {
                // Can the item be downloaded?
                if( downloadEnabled && canDownload( getCurrentUri() ) )
                {
                    addMenuItem( menu, PLAY_ONCE_DOWNLOADED, R.string.audio_context_menu_download_and_play );
                    addMenuItem( menu, DOWNLOAD, R.string.audio_context_menu_download );
                }
                  
                // If the item is being downloaded... 
                if( isQueuedOrDownloading( getCurrentUri() ) )
                {
                    addMenuItem( menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download );
                }
                  
                // Should this item be streamed?
                CacheState status = cacheStateOf( getCurrentUri() );
                // Stream is offered only when this URI is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean offersStreaming = status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED;
                if( offersStreaming )
                {
                    addMenuItem( menu, STREAM, R.string.audio_context_menu_stream );
                }

                // Is the current track playing?
                if( isCurrentTrackPlaying() && audioService.isPlaying() )
                {
                    addMenuItem( menu, PAUSE, R.string.audio_context_menu_pause );
                }
                   
                // Is the current track playing or paused?
                if( isCurrentTrackPlaying() && ( audioService.isPlaying() || audioService.isPaused() ) )
                    addMenuItem( menu, STOP, R.string.audio_context_menu_stop );
            }
            // Does the audio service exist?
            else if( audioService != null )
            {
                // PLAY is hidden only while the shown track is actually playing. A paused track or
                // a different track offers it.
                if( isCurrentTrackPlaying() )
                {
                    if( !audioService.isPlaying() )
                        addMenuItem( menu, PLAY, R.string.audio_context_menu_play );
                }
                else
                    addMenuItem( menu, PLAY, R.string.audio_context_menu_play );
                  
                // Is the current track playing?
                if( isCurrentTrackPlaying() && audioService.isPlaying() )
                {
                    addMenuItem( menu, PAUSE, R.string.audio_context_menu_pause );
                }
                  
                // Is the current track playing or paused?
                if( isCurrentTrackPlaying() && ( audioService.isPlaying() || audioService.isPaused() ) )
                    addMenuItem( menu, STOP, R.string.audio_context_menu_stop );
            }
            else
                addMenuItem( menu, PLAY, R.string.audio_context_menu_play );
               
            // The seekbar must exist and the progress be greater than 0 for rewind to be an option.
            if( seekBar != null && seekBar.getProgress() > 0 )
                addMenuItem( menu, REWIND, R.string.audio_context_menu_rewind );
               
            // Show an option to delete the file if it is in the cache.
            if( audioCacheService.isCached( getCurrentUri() ) )
                addMenuItem( menu, DELETE, R.string.audio_context_menu_delete );
        }        
    }
    
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) 
    {
        MenuInflater inflater = getMenuInflater();
        // Item references are kept so updateMenuItems can toggle them. They are replaced each time
        // the menu is inflated.
        inflater.inflate( R.menu.podcast_episode_options_menu, menu );
        
        // Remember the menu items so their visibility can be set elsewhere.
        gotoCurrentTrackItem = menu.findItem( R.id.goto_current_track );
        downloadItem = menu.findItem( R.id.download );
        cancelDownloadItem = menu.findItem( R.id.cancel_download );
        deleteItem = menu.findItem( R.id.delete );
        
        if( shareEnabled )
        {
            // Initialize share item.
            MenuItem shareItem = menu.findItem( R.id.share );
            if( shareItem != null )
            {
                // Set sharing icon.
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }
        
        return super.onCreateOptionsMenu( inflater, menu, true );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Initialize ad view and request an advertisement.
        AdLoader.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }
    
    @Override
    public void onDestroy ()
    {
        super.onDestroy();
    }

    @Override
    public void onNewIntent( final Intent intent )
    {
        if( intent != null )
        {
            // Update the intent so that getIntent returns the correct intent elsewhere.
            setIntent( intent );
            
            // A missing playlist in the manager keeps the current one, and TRACK_INDEX -1 keeps
            // the shown track.
            Playlist playlist = Podcast32476_PlaylistManager.getLoadedPlaylist();
            if( playlist != null )
            {
                this.playlist = playlist;
            }
    
            // Get the item ID to show the details for.
            int trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
            
            if( trackIndex != -1 )
            {
                // Show the specified track.
                showTrack( trackIndex );
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        Intent intent;

        // Share and preferences build an intent and break to startActivity below. Every other case
        // returns on its own.
        switch( item.getItemId() )
        {
        case R.id.download:
            // Does the audio cache service exist?
            if( audioCacheService != null )
            {
                // Download based on the service.
                audioCacheService.download( getCurrentUri(), false );
            }
            else
            {
                // Ask the audio cache service to download the file.
                intent = new Intent( "com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                intent.putExtra( "com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri() );
                intent.putExtra( "com.dormeren.ansheedmp3.extra.AUTOPLAY", false );
                startService( intent );
            }
            
            return true;
            
        case R.id.cancel_download:
            // Does the audio cache service exist?
            if( audioCacheService != null )
            {
                // Cancel the download of the current file.
                audioCacheService.cancelDownload( getCurrentUri() );
            }
        
            return true;
            
        case R.id.delete:
            // Does the audio cache service exist?
            if( audioCacheService != null )
            {
                audioCacheService.deleteFile( getCurrentUri() );
            }
            else
            {
                // Ask the audio cache service to delete the file.
                intent = new Intent( "com.dormeren.ansheedmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                intent.putExtra( "com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri() );
                startService( intent );
            }

            return true;

        case R.id.goto_current_track:
            String errorMessage = null;
            
            if( playlist != null )
            {
                int index = playlist.getCurrentIndex();
                // -1 means the playlist has no current track.
                if( index != -1 )
                {
                    // Show the specified track.
                    showTrack( index );
                    
                    return true;
                }
                else
                    errorMessage = getString( R.string.no_current_track );  
            }
            else
                errorMessage = getString( R.string.error_no_playlist );
            
            // Alert the user.
            Toast.makeText( this, errorMessage, Toast.LENGTH_LONG ).show();
            return true;
            
        case R.id.stop:
            // Does the service play this playlist?
            if( isPlayingPlaylist() )
            {
                // Stop playback.
                intent = new Intent( "com.dormeren.ansheedmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class );
                startService( intent );
            }

            return true;
            
        case R.id.rewind:
            // Reset the position to 0 if a track is playing.
            if( isPlayingPlaylist() )
            {
                // Reset accordingly.
                audioService.seekTo( 0 );
                
                // If there's a current progress, it needs to be reset.
                if( audioCacheService != null )
                {
                    if( playlist != null )
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if( audioItem != null )
                        {
                            audioCacheService.setProgress( audioItem.uri, 0 );
                        }
                    }
                }
                
                // If we're currently playing, update the seekbar.
                if( getSeekBar() != null )
                {
                    if( isCurrentTrackPlaying() )
                    {
                        // Reflect the current state.
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }
                }
            }

            return true;
            
            case R.id.share:
            {
               String shareText = "";
               String title = getTitle().toString();
               
               // Does the playlist exist?
               if( playlist != null )
               {
                   AudioItem audioItem = playlist.getItem( trackIndex );
                   
                   if( audioItem != null )
                   {
                       shareText = audioItem.title;
                       String artist = audioItem.artist;
                       String album = audioItem.album;
                       String date = audioItem.date;
                       Date d;
                       
                       // Does the artist exist?
                       boolean artistExists = artist != null && artist.length() > 0;
                       boolean albumExists = album != null && album.length() > 0;
                       boolean dateExists = date != null && date.length() > 0;
                       
                       // Append whichever additional information is available in parentheses.
                       if( artistExists || albumExists || dateExists )
                       {
                           shareText += " (";
                           
                           // Format based on the artist.
                           if( artistExists )
                           {
                               shareText += artist;
                               
                               // Append additional information.
                               if( albumExists )
                                   shareText += ", " + album;
                               
                               // Append the published date.
                               if( dateExists )
                               {
                                   d = DateParser.parse( date );
                                   if( d != null )
                                       shareText += ", " + DateUtils.formatDateTime( this,  d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                               }
                           }
                           // Format based on the album.
                           else if( albumExists )
                           {
                               shareText += album;
                               
                               // Append the published date.
                               if( dateExists )
                               {
                                   d = DateParser.parse( date );
                                   if( d != null )
                                       shareText += ", " + DateUtils.formatDateTime( this,  d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                               }
                           }
                           // Format based on the date only.
                           else if( dateExists )
                           {
                               d = DateParser.parse( date );
                               if( d != null )
                                   shareText += DateUtils.formatDateTime( this,  d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );                           
                           }
                           shareText += ")";
                       }
                       
                       // Append the media URL.
                       shareText += " ";
                       shareText += audioItem.uri;
                   }

                   // With a playlist, the episode text replaces the activity title as the shared
                   // title.
                   title = shareText;
               }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(
                    android.content.Intent.EXTRA_TEXT,
                    getString( R.string.listening_to, title )
                    );
            }
            break;
        
        case R.id.preferences:
            intent = new Intent( this, PodcastPreferences.class );
            break;
            
        default:
            return super.onOptionsItemSelected( item );
        }

        // Start the preferences or share Activity.
        startActivity( intent );

        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Show/hide the goto current track item.
        if( gotoCurrentTrackItem != null )
        {
            // Does the playlist exist?
            if( playlist != null && audioService != null )
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                
                int currentIndex = playlist.getCurrentIndex();
                
                // The item is shown when the service plays this playlist and its current index is
                // set and differs from the shown one.
                gotoCurrentTrackItem.setVisible( isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex );
            }
            else
                gotoCurrentTrackItem.setVisible( false );
        }
        
        // This runs on every menu redraw, so it has the final say over visibility set by
        // updateMenuItems. Download items need downloadEnabled, a bound cache service and a
        // playlist.
        if( !downloadEnabled || audioCacheService == null || playlist == null )
        {
            if( downloadItem != null )
                downloadItem.setVisible( false );
            
            if( cancelDownloadItem != null )
                cancelDownloadItem.setVisible( false );
                
            if( deleteItem != null )
                deleteItem.setVisible( false );
        }
        else
        {
            // The URI of the current track.
            String uri = getCurrentUri();
            
            // Get the file information for the current track.
            AudioItem item = playlist.getItem( trackIndex );
    
            boolean requestedDownload = item != null && item.isRemote() && !audioCacheService.isCached( uri );
            
            // Should the download menu item be visible?
            if( downloadItem != null )
            {
                downloadItem.setVisible( requestedDownload && canDownload( uri ) );
            }
        
            if( cancelDownloadItem != null )
            {
                // Cancel is shown for queued downloads as well as running ones.
                cancelDownloadItem.setVisible( requestedDownload && isQueuedOrDownloading( uri ) );
            }
            
            if( deleteItem != null )
            {
                // Show delete if the cache has that file.
                boolean exists = item != null && item.isRemote() && audioCacheService.isCached( getCurrentUri() );
            
                deleteItem.setVisible( exists );
            }
        }       
        
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
    }
    
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        
        // Saved so the same episode comes back after recreation.
        outState.putInt( "Track", trackIndex );
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Get the loaded playlist if there is none yet.
        if( playlist == null )
            playlist = Podcast32476_PlaylistManager.getLoadedPlaylist();
        
        if( playlist != null )
        {
            int value;
            // A retained trackIndex wins over the intent's extra. Returning to the activity then
            // shows the track the user moved to, not the one it was opened with.
            if( trackIndex != -1 )
            {
                value = trackIndex;
                
                // Show the specified track.
                showTrack( value );
            }
            else
            {
                // Get the track index from the intent.
                Intent intent = getIntent();
                if( intent != null )
                {
                    value = intent.getIntExtra( "TRACK_INDEX", -1 );
                    if( value != -1 )
                    {
                        // Show the specified track.
                        showTrack( value );
                    }
                }
            }
        }
        
        // Get the default player mode (stream or downloaded).
        playerType = PodcastPreferences.getDefaultPlayMode( this );
                
        // As long as the service isn't already bound, do it.
        if( !serviceBound && !audioServiceStarting )
        {
            // Prevent duplicate bind requests.
            audioServiceStarting = true;
            
            // Audio service.
            Intent intent = new Intent( "com.dormeren.ansheedmp3.audio.action.START", null, getApplicationContext(), AudioService.class );
            intent.putExtra( "com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2 );
            bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }

        // As long as the service isn't already bound, do it.
        if( !audioCacheBound && !audioCacheStarting )
        {
            // Prevent duplicate bind requests.
            audioCacheStarting = true;
            
            // Start the service so it keeps running for downloads, then bind to it.
            Intent cacheIntent = new Intent( "com.dormeren.ansheedmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
            // The service is started before the bind so downloads continue after onStop unbinds
            // it.
            startService( cacheIntent );
            
            // BIND_IMPORTANT raises the cache service's priority to that of this activity while
            // bound.
            bindService( cacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
        }        
        else
        {
            // Is the cache service loaded?
            if( audioCacheBound && audioCacheService != null )
            {
                // Load the cache file.
                audioCacheService.load( "audio_cache.dat" );
                
                // Load and merge the podcast cache file.
                audioCacheService.loadAndMerge( "Podcast32476_cache.dat" );
            }
        }

        // Create the audio service receiver.
        if( audioServiceReceiver == null )
        {
            // Handle audio service broadcasts.
            IntentFilter filter = new IntentFilter( "com.dormeren.ansheedmp3.broadcast.STATE_CHANGED" );
            filter.addAction( "com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.dormeren.ansheedmp3.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null )
            {
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
            }               
        }
        
        // Create the file downloader receiver.
        if( fileDownloaderReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.dormeren.ansheedmp3.FileDownloader.broadcast.DOWNLOADED" );
            filter.addAction( "com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS" );
            filter.addAction( "com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            
            fileDownloaderReceiver = new FileDownloaderReceiver();        
            if( fileDownloaderReceiver != null )
            {
                localBroadcastManager.registerReceiver( fileDownloaderReceiver, filter );
            }        
        }

        // Create the audio cache receiver.
        if( audioCacheReceiver == null )
        {
            // Handle audio cache service broadcasts.
            IntentFilter filter = new IntentFilter( "com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED" );
            filter.addAction( "com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED" );
            filter.addAction( "com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADING" );
            filter.addAction( "com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE" );
            filter.addAction( "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE" );
            filter.addAction( "com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED" );
            filter.addAction( "com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED" );
            filter.addAction( "com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if( audioCacheReceiver != null )
            {
                localBroadcastManager.registerReceiver( audioCacheReceiver, filter );
            }               
        }
        
        // Set the seekbar and status text.
        setupSeekBar();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        
        // Request a save of the cache service.
        AudioCacheService.requestSave( this, audioCacheService );
        
        // Unbinding only when bound or a bind is pending. A service that was also started keeps
        // running after this, so playback and downloads continue.
        if( serviceBound || audioServiceStarting )
        {
            // Unbind service.
            unbindService( audioServiceConnection );
            
            serviceBound = false;
            
            // Reset that a connection was still pending.
            audioServiceStarting = false;
            
            // Ensure services are indicated as no longer running.
            audioService = null;
        }

        if( audioCacheBound || audioCacheStarting )
        {
            // Unbind service.
            unbindService( audioCacheServiceConnection );
            
            audioCacheBound = false;

            // Reset that a connection was still pending.
            audioCacheStarting = false;
            
            // Ensure services are indicated as no longer running.
            audioCacheService = null;
        }

        if( audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if( fileDownloaderReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( fileDownloaderReceiver );
            fileDownloaderReceiver = null;
        }

        if( audioCacheReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( audioCacheReceiver );
            audioCacheReceiver = null;
        }

        // When the activity is restored, these need to be relocated. Ensure they aren't re-used erroneously.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady( int color, int tintColor )
    {
        // Apply the swatch color to the controls and header when one is given.
        if( color != -1 )
        {
            toolbarColor = color;

            LinearLayout container = findViewById( R.id.music_controls );
            if( container != null )
            {
                container.setBackgroundColor( toolbarColor );
            }
            
            // Color the episode header too.
            LinearLayout layout = findViewById( R.id.episode_header );
            if( layout != null )
            {
                layout.setBackgroundColor( toolbarColor );
            }
        }
        
        setTintColor( tintColor );
    }

    @Override
    protected void setContentView() 
    {
        setContentView( R.layout.audio_episode_main );
    }
}
