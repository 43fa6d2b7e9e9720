/*
 * Runs the remote-control screen: on launch it broadcasts a UDP discovery packet, and the first
 * reply that starts with the expected text opens a ConnectionThread to that host. All results come
 * back as numbered messages to one main-thread Handler, which is also passed to each
 * ConnectionThread; it fills the song list, the queue, the now-playing bar and the play button
 * state. User actions (buttons, list picks, dialog buttons, hardware volume keys) become command
 * bytes, some followed by an int or a length-prefixed UTF-8 string, each written from a new worker
 * thread. Typing in the search box drives a delayed suggestion lookup and, on submit, a search
 * request whose results are added to the shared SongQueue.
 */
package vn.bririvex.karatuberemote;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;

import org.apache.commons.lang3.text.WordUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

import vn.bririvex.karatuberemote.image.ThumbnailView;

/**
 * Registers itself as the listener for tabs, search text changes, clicks, touches, list item
 * clicks and keyboard actions, so one onClick and one onItemClick each serve several views, told
 * apart by view ID or by the selected tab.
 */
public class MainActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener,TextWatcher,View.OnClickListener,View.OnTouchListener,AdapterView.OnItemClickListener,TextView.OnEditorActionListener {

    private TabLayout tabs;
    private Pager pager;
    //Search
    private View searchLayout;
    private EditText searchBox;
    private ImageButton btnDelete;
    private ImageButton btnSearch;
    private ListView suggestionListView;

    private ListView songListView;
    private ListView queueListView;
    private SongListAdapter songListAdapter;
    private QueueAdapter queueAdapter;
    private SuggestAdapter suggestionAdapter;
    private KProgressHUD progressHud;

    //Bottom bar
    private ImageButton btnPlayPause;
    private ImageButton btnNext;
    private ImageButton btnReplay;
    private ImageButton btnVolumeUp;
    private ImageButton btnVolumeDown;
    private ThumbnailView thumbnailView;
    private TextView playingTitle;

    //Dialog
    private ActionDialog libraryDialog, favoriteDialog, queueDialog, currentDialog;

    /**
     * Written as 0 while discovering or retrying, 1 when a discovery reply has been matched, and 2
     * once a song list has been accepted in message 1.
     */
    private int connectionState;
    /**
     * Updated only by message 8 (arg1 1 means playing); onClick reads it to choose between the
     * pause and play commands.
     */
    private boolean isPlaying = false;
    /**
     * The current discovery worker; startDiscovery replaces it, asking the previous one to stop
     * first.
     */
    private DiscoveryThread discoveryThread;
    private ProgressDialog connectingDialog;
    /**
     * Song and list position picked by the last onItemClick; the dialog button cases in onClick
     * send commands about this pair, so they are valid only after an item has been tapped.
     */
    private Song selectedSong;
    private int selectedPosition;
    private int screenWidth;
    /**
     * Taken from the default display in onCreate; message 12 makes the suggestion list half this
     * height.
     */
    private int screenHeight;

    /**
     * Set false when a suggestion is picked, so the setText that follows starts no new lookup; the
     * next text change sets it back to true.
     */
    private boolean suggestionsEnabled;
    /**
     * Set only for the duration of updateTab(0) inside onTextChanged, so onTabSelected skips hideKeyboard
     * while the user is typing.
     */
    private boolean ignoreTextChange = false;
    private InputMethodManager inputMethodManager;

    /**
     * Tab.select() on a tab that is already selected fires onTabReselected, which does nothing, so
     * the explicit showPage makes sure the page matches in that case too.
     */
    private void updateTab(int position) {
        tabs.getTabAt(position).select();
        pager.showPage(position);
    }

    /**
     * Created with the no-argument constructor while the activity is built, so it runs on the main
     * thread; worker threads (discovery, sends, onConnectionFailed) post here, and every UI change
     * in the cases below happens on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The song list is taken only when this check returns true; if it fails,
                    // nothing happens and the connecting dialog stays up.
                    if (JNI.getInstance().f01(MainActivity.this)) {
                        connectionState = 2;
                        if (connectingDialog != null && connectingDialog.isShowing()) {
                            connectingDialog.dismiss();
                        }
                        Song[] songs = (Song[]) msg.obj;
                        // Replaces the whole library with the received array and clears any
                        // filter, so the list shows everything.
                        SongQueue.getInstance().setSongs(songs);
                        SongQueue.getInstance().resetFilter();
                        songListAdapter.notifyDataSetChanged();
                        tabs.getTabAt(0).setText(getString(R.string.all));
                        // Tab label is the queue string plus the queue adapter's count, e.g. a
                        // count of 3 gives the label followed by " (3)".
                        tabs.getTabAt(1).setText(getString(R.string.queue_list) + " (" + queueAdapter.getCount() + ")");
                        // Clearing the search box also runs onTextChanged, which for empty text
                        // hides suggestions, resets the filter and selects tab 0.
                        searchBox.setText("");
                        // Starts the refresh cycle: the first refresh goes out 3 s after the list
                        // arrives.
                        sendMessageDelayed(obtainMessage(2), 3000);
                    }
                    break;
                case 2:
                    // Sends the refresh command (byte 0) and schedules itself again, so while
                    // connected a refresh goes out every 60 s until removeMessages(2) or onDestroy
                    // stops it.
                    sendRefresh();
                    sendMessageDelayed(obtainMessage(2), 60000);
                    break;
                case 3: {
                    if (connectingDialog != null && connectingDialog.isShowing()) {
                        connectingDialog.dismiss();
                    }
                    // Stops the refresh cycle so no further sends go out on the connection being
                    // closed here.
                    handler.removeMessages(2);
                    // Closes the shared connection and clears it; every send method checks for
                    // null, so sends made before a retry connects do nothing.
                    if (ThisApplication.connection != null) {
                        ThisApplication.connection.close();
                        ThisApplication.connection = null;
                    }
                    String message = getString(R.string.connection_error_msg);
                    //Show error, offer exit or retry
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(message).setTitle(R.string.connection_error)
                            .setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Retry resets the state, shows the connecting dialog again
                                    // and starts a new discovery, which arms a fresh 3 s error
                                    // message.
                                    connectionState = 0;
                                    if (connectingDialog != null && !connectingDialog.isShowing()) {
                                        connectingDialog.show();
                                    }
                                    startDiscovery();
                                }
                            });
                    AlertDialog errorDialog = builder.create();
                    // Not cancelable either way, so the dialog can be left only through Exit or
                    // Retry.
                    errorDialog.setCancelable(false);
                    errorDialog.setCanceledOnTouchOutside(false);
                    errorDialog.show();
                }
                break;
                case 4: {
                    // A null array is passed on as is; QueueAdapter reports zero rows for null,
                    // which empties the queue tab.
                    if (msg.obj != null) {
                        Song[] songs = (Song[]) msg.obj;
                        setQueueSongs(songs);
                    } else {
                        setQueueSongs(null);
                    }
                }
                break;
                case 5:
                    Song[] songs = (Song[]) msg.obj;
                    // Replaces the library with the new array; the filter is reset only when the
                    // search box is empty, so a search in progress keeps its current view.
                    SongQueue.getInstance().setSongs(songs);
                    if(searchBox.getText().toString().length() == 0){
                        SongQueue.getInstance().resetFilter();
                    }
                    refreshLists();
                    break;
                case 8:
                    // arg1 1 means playing and shows the pause icon; any other value shows the
                    // play icon.
                    if (msg.arg1 == 1) {
                        //Playing
                        isPlaying = true;
                        btnPlayPause.setImageResource(R.mipmap.ic_pause);
                    } else {
                        //Stop
                        isPlaying = false;
                        btnPlayPause.setImageResource(R.mipmap.ic_play);
                    }
                    break;
                case 9:
                    Song song = (Song) msg.obj;
                    if (song != null) {
                        // When title or singer is empty the prompt text is shown instead;
                        // otherwise, e.g. "Hello" and "Adele" show as "HELLO - ADELE".
                        if (StringUtils.isEmpty(song.title) || StringUtils.isEmpty(song.singer)) {
                            playingTitle.setText(R.string.please_select_song);
                        } else {
                            String title = song.title + " - " + song.singer;
                            playingTitle.setText(title.toUpperCase());
                        }
                        // An empty thumbnail value falls back to the shared placeholder bitmap
                        // instead of loading.
                        if (!StringUtils.isEmpty(song.thumbnail)) {
                            thumbnailView.loadImage(song.thumbnail, true, true);
                        } else {
                            thumbnailView.setImageBitmap(ThisApplication.placeholderImage);
                        }
                    } else {
                        thumbnailView.setImageBitmap(ThisApplication.placeholderImage);
                        playingTitle.setText(R.string.please_select_song);
                    }
                    break;
                case 10: //Search response
                    // Closes the spinner shown by message 11 before adding the results.
                    if(progressHud != null && progressHud.isShowing()){
                        progressHud.dismiss();
                    }
                    Song[] searchResult = (Song[]) msg.obj;
                    // Search results are added to the library, not swapped in, and the list
                    // adapter is told to redraw.
                    SongQueue.getInstance().addSongs(searchResult);
                    songListAdapter.notifyDataSetChanged();
                    break;
                case 11: //Do search
                    // The spinner stays up until message 10 arrives, or until the search box is
                    // emptied.
                    progressHud.show();
                    String query = searchBox.getText().toString();
                    // A query that starts, ignoring case, with the text from f11 loses its first 8
                    // characters.
                    if (query.toLowerCase().startsWith(JNI.getInstance().f11())) {
                        query = query.substring(8);
                    }
                    // If the query does not contain the text from f10, a space and the text from
                    // f02 are added before sending.
                    if (!query.toLowerCase().contains(JNI.getInstance().f10())) {
                        query += ' ' + JNI.getInstance().f02();
                    }
                    sendSearch(query);
                    break;
                case 13:
                    // The lookup runs on a new thread so the main thread does not wait on
                    // SearchService; the adapter and visibility changes are posted back with
                    // runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final List<String> results = SearchService.getInstance().search(searchBox.getText().toString());
                            // The list is shown only when there are results, the box still holds
                            // more than one character, and no action dialog is open; otherwise the
                            // results are still stored but the list is hidden.
                            if (results != null && results.size() > 0 && searchBox.getText().length() > 1
                                    && (currentDialog == null || !currentDialog.isShowing())) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        suggestionAdapter.setSuggestions(results);
                                        suggestionListView.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        suggestionAdapter.setSuggestions(results);
                                        suggestionListView.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }).start();
                    break;
                case 12:
                    //Position suggestion list view
                    Rect r = new Rect();
                    Window window = MainActivity.this.getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(r);
                    int statusBarHeight = r.top;
                    int contentViewTop = findViewById(android.R.id.content).getTop();
                    int titleBarHeight = contentViewTop - statusBarHeight;
                    int[] location = new int[2];
                    searchLayout.getLocationOnScreen(location);
                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                            searchLayout.getWidth(), (screenHeight / 2)
                    );
                    // Top margin is the box's screen y plus its height plus the title bar plus 2,
                    // e.g. y 200, height 48 and title bar 56 give 306; the width matches the
                    // search box.
                    p.setMargins(location[0], location[1] + searchLayout.getHeight() + titleBarHeight + 2, 0, 0);
                    suggestionListView.setLayoutParams(p);
                    break;
                // Hides the soft keyboard; no code in this class posts this message.
                case 50:
                    hideKeyboard();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the three action dialogs once; onItemClick picks one of them as currentDialog
     * according to the tab and favorite state.
     */
    private void initDialogs() {
        libraryDialog = new LibrarySongDialog(MainActivity.this);
        libraryDialog.setCancelable(true);
        libraryDialog.setCanceledOnTouchOutside(true);

        favoriteDialog = new FavoriteSongDialog(MainActivity.this);
        favoriteDialog.setCancelable(true);
        favoriteDialog.setCanceledOnTouchOutside(true);

        queueDialog = new QueueItemDialog(MainActivity.this);
        queueDialog.setCancelable(true);
        queueDialog.setCanceledOnTouchOutside(true);
    }

    private void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
    }

    private void showKeyboard() {
        inputMethodManager.showSoftInput(searchBox, 0);
    }

    /**
     * Skips hiding the keyboard while ignoreTextChange is set, so selecting tab 0 as the user
     * types keeps the keyboard open.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if(!ignoreTextChange){
            hideKeyboard();
        }
        pager.showPage(tabs.getSelectedTabPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Sends one discovery broadcast and then reads replies until one matches; it ends on a match,
     * on a receive timeout, on any error, or when running is false at the check before a receive.
     */
    public class DiscoveryThread extends Thread {
        DatagramSocket socket;
        public boolean running = true;

        /**
         * Only clears the flag; a receive already waiting returns only on a packet or after the
         * 800 ms timeout.
         */
        public void stopDiscovery() {
            running = false;
        }

        @Override
        public void run() {
            try {
                // The error dialog fires 3 s after discovery starts, also when the bind or the
                // broadcast fails, unless a matching reply removes it first.
                handler.sendMessageDelayed(handler.obtainMessage(3), 3000);
                InetAddress address = InetAddress.getByName(JNI.getInstance().f04());
                int port = JNI.getInstance().f07();
                String msg = JNI.getInstance().f05();

                DatagramPacket packet = new DatagramPacket(msg.getBytes(), msg.getBytes().length, address, port);
                byte[] receivedData = new byte[1024];
                DatagramPacket recv = new DatagramPacket(receivedData, receivedData.length);

                // Binds to the same port the broadcast is sent to, so replies to that port are
                // read here.
                socket = new DatagramSocket(port);
                socket.setBroadcast(true);
                // A receive that gets no packet within 800 ms throws, which leads to the catch
                // below; the socket is closed and the pending error message then fires.
                socket.setSoTimeout(800);
                socket.send(packet);
                connectionState = 0;

                while (running) {
                    // Reuses the same packet and buffer on each pass; getLength gives only the
                    // bytes of the latest reply, at most 1024.
                    socket.receive(recv);
                    String received = new String(recv.getData(), 0, recv.getLength());

                    // Replies that do not start with the expected text are skipped and the loop
                    // reads again.
                    if (received.startsWith(JNI.getInstance().f06())){
                        handler.removeMessages(3);
                        handler.removeMessages(2);
                        connectionState = 1;
                        // Connects to the replying host's address on the fixed port 6789 and hands
                        // it this activity's handler for the results.
                        ThisApplication.connection = new ConnectionThread(recv.getAddress(), 6789, handler);
                        ThisApplication.connection.start();
                        break;
                    }
                }
                if(socket != null){
                    socket.close();
                }
            } catch (Exception e) {
                try{
                    if(socket != null){
                        socket.close();
                    }
                }catch (Exception ignored){}
            }
        }
    }

    /**
     * Replaces any running discovery worker, so calling this again, as Retry does, leaves one
     * worker doing the broadcast.
     */
    public void startDiscovery() {
        if (discoveryThread != null) {
            discoveryThread.stopDiscovery();
            discoveryThread = null;
        }
        discoveryThread = new DiscoveryThread();
        discoveryThread.start();
    }

    /**
     * Both adapters read their data when drawn, so this is needed after the shared song data
     * changes.
     */
    public void refreshLists() {
        songListAdapter.notifyDataSetChanged();
        queueAdapter.notifyDataSetChanged();
    }

    public void setQueueSongs(Song[] songs) {
        queueAdapter.setSongs(songs);
        tabs.getTabAt(1).setText(getString(R.string.queue_list) + " (" + queueAdapter.getCount() + ")");
    }

    /**
     * Safe to call from worker threads: it only posts message 3, and the cleanup and dialog then
     * happen on the main thread.
     */
    public void onConnectionFailed() {
        handler.obtainMessage(3).sendToTarget();
    }

    /**
     * Writes command byte 19, the query's UTF-8 byte length as an int, then the bytes; e.g. "é" is
     * one character but two bytes, so 2 is sent. Nothing is sent while a message 11 is still
     * pending.
     */
    public void sendSearch(final String query) {
        if(!handler.hasMessages(11)){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (ThisApplication.connection != null) {
                        try {
                            ThisApplication.connection.writeByte((byte) 19);
                            byte[] querybyte = query.getBytes("UTF-8");
                            ThisApplication.connection.writeInt(querybyte.length);
                            ThisApplication.connection.writeBytes(querybyte);
                        } catch (Exception e) {
                            e.printStackTrace();
                            onConnectionFailed();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Each send method writes on a new thread so the main thread does not block on the connection;
     * a failure prints the trace and posts the connection error.
     */
    public void sendRefresh() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.connection != null) {
                    try {
                        ThisApplication.connection.writeByte((byte) 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionFailed();
                    }
                }
            }
        }).start();
    }

    public void sendPlay() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.connection != null) {
                    try {
                        ThisApplication.connection.writeByte((byte) 4);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionFailed();
                    }
                }
            }
        }).start();
    }

    public void sendPause() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.connection != null) {
                    try {
                        ThisApplication.connection.writeByte((byte) 5);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionFailed();
                    }
                }
            }
        }).start();
    }

    public void sendNext() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.connection != null) {
                    try {
                        ThisApplication.connection.writeByte((byte) 6);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionFailed();
                    }
                }
            }
        }).start();
    }

    /**
     * Writes command byte 7 followed by the index as an int.
     */
    public void sendPlayIndex(final int index) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.connection != null) {
                    try {
                        ThisApplication.connection.writeByte((byte) 7);
                        ThisApplication.connection.writeInt(index);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionFailed();
                    }
                }
            }
        }).start();
    }

    /**
     * Writes command byte 8 followed by the index as an int.
     */
    public void sendMoveToFirst(final int index) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.connection != null) {
                    try {
                        ThisApplication.connection.writeByte((byte) 8);
                        ThisApplication.connection.writeInt(index);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionFailed();
                    }
                }
            }
        }).start();
    }

    /**
     * Writes command byte 9 followed by the queue index as an int.
     */
    public void sendQueueRemove(final int queueIndex) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.connection != null) {
                    try {
                        ThisApplication.connection.writeByte((byte) 9);
                        ThisApplication.connection.writeInt(queueIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionFailed();
                    }
                }
            }
        }).start();
    }

    public void sendVolumeUp() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.connection != null) {
                    try {
                        ThisApplication.connection.writeByte((byte) 12);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionFailed();
                    }
                }
            }
        }).start();
    }

    public void sendVolumeDown() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.connection != null) {
                    try {
                        ThisApplication.connection.writeByte((byte) 13);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionFailed();
                    }
                }
            }
        }).start();
    }

    public void sendReplay() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.connection != null) {
                    try {
                        ThisApplication.connection.writeByte((byte) 15);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionFailed();
                    }
                }
            }
        }).start();
    }

    /**
     * Writes command byte 2, then the song's toString() as a length-prefixed UTF-8 string;
     * sendSongFirst, sendSongFavorite and sendSongUnfavorite use the same layout with bytes 3, 20
     * and 21.
     */
    public void sendSongSelect(final Song song) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.connection != null) {
                    try {
                        ThisApplication.connection.writeByte((byte) 2);
                        byte[] s = song.toString().getBytes("UTF-8");
                        ThisApplication.connection.writeInt(s.length);
                        ThisApplication.connection.writeBytes(s);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionFailed();
                    }
                }
            }
        }).start();
    }

    public void sendSongFirst(final Song song) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.connection != null) {
                    try {
                        ThisApplication.connection.writeByte((byte) 3);
                        byte[] s = song.toString().getBytes("UTF-8");
                        ThisApplication.connection.writeInt(s.length);
                        ThisApplication.connection.writeBytes(s);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionFailed();
                    }
                }
            }
        }).start();
    }

    public void sendSongFavorite(final Song song) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.connection != null) {
                    try {
                        ThisApplication.connection.writeByte((byte) 20);
                        byte[] s = song.toString().getBytes("UTF-8");
                        ThisApplication.connection.writeInt(s.length);
                        ThisApplication.connection.writeBytes(s);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionFailed();
                    }
                }
            }
        }).start();
    }

    public void sendSongUnfavorite(final Song song) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.connection != null) {
                    try {
                        ThisApplication.connection.writeByte((byte) 21);
                        byte[] s = song.toString().getBytes("UTF-8");
                        ThisApplication.connection.writeInt(s.length);
                        ThisApplication.connection.writeBytes(s);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionFailed();
                    }
                }
            }
        }).start();
    }

    /**
     * Asks for confirmation before leaving; only OK finishes the activity, and Cancel just closes
     * the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name).setMessage(R.string.exit_confirm);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the screen on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        searchLayout = findViewById(R.id.layoutSearch);

        //Tabs
        tabs = findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText(R.string.all));
        tabs.addTab(tabs.newTab().setText(R.string.selected));
        tabs.addOnTabSelectedListener(this);

        //Search box
        searchBox = findViewById(R.id.txtSearch);
        searchBox.addTextChangedListener(this);
        searchBox.setOnEditorActionListener(this);
        btnDelete = findViewById(R.id.btnDelete);
        btnSearch = findViewById(R.id.btnSearch);
        btnDelete.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        // Created once here and shown by message 11 for each search.
        progressHud = KProgressHUD.create(MainActivity.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        //Lists
        songListView = findViewById(R.id.lvSongList);
        queueListView = findViewById(R.id.lvQueueList);
        suggestionListView = findViewById(R.id.lvSuggestion);
        songListAdapter = new SongListAdapter();
        queueAdapter = new QueueAdapter();
        suggestionAdapter = new SuggestAdapter();
        songListView.setAdapter(songListAdapter);
        queueListView.setAdapter(queueAdapter);
        suggestionListView.setAdapter(suggestionAdapter);
        songListView.setOnItemClickListener(this);
        queueListView.setOnItemClickListener(this);
        songListView.setOnTouchListener(this);
        queueListView.setOnTouchListener(this);

        //Pager
        pager = findViewById(R.id.pager);

        // Picking a suggestion cancels any pending lookup, turns off the next lookup, fills the
        // box in upper case with the cursor at the end, and starts a search at once.
        suggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handler.removeMessages(13);
                suggestionsEnabled = false;
                suggestionListView.setVisibility(View.GONE);
                String selected = suggestionAdapter.getItem(position).toString().toUpperCase();
                searchBox.setText(selected);
                searchBox.setSelection(searchBox.getText().length());
                handler.obtainMessage(11).sendToTarget();
            }
        });

        //Bottom bar
        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnNext = findViewById(R.id.btnNext);
        btnReplay = findViewById(R.id.btnReplay);
        btnVolumeDown = findViewById(R.id.btnVolumeDown);
        btnVolumeUp = findViewById(R.id.btnVolumeUp);
        btnPlayPause.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnReplay.setOnClickListener(this);
        btnVolumeDown.setOnClickListener(this);
        btnVolumeUp.setOnClickListener(this);

        thumbnailView = findViewById(R.id.imgPlayingThumbnail);
        thumbnailView.setOnTouchListener(this);
        playingTitle = findViewById(R.id.lblPlayingTitle);
        // Selected state lets the title TextView run its marquee if the layout sets one.
        playingTitle.setSelected(true);

        initDialogs();

        //Connection
        connectingDialog = new ProgressDialog(this);
        connectingDialog.setMessage(getString(R.string.connecting));
        connectingDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        connectingDialog.setCanceledOnTouchOutside(false);
        // The connecting dialog can be closed only by its Exit button or by the handler dismissing
        // it.
        connectingDialog.setCancelable(false);
        connectingDialog.show();
        connectionState = 0;

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        suggestionsEnabled = true;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Delayed by 1 s so the search layout has its size and screen position; before layout they
        // read as zero.
        handler.sendMessageDelayed(handler.obtainMessage(12), 1000);
        startDiscovery();
    }

    /**
     * Volume keys control the remote side: a key press sends one command and is consumed, so the
     * phone's own volume does not change; key releases go on to the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    sendVolumeUp();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    sendVolumeDown();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending message, the refresh cycle and a queued connection error among them,
        // and closes the shared connection when the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        if (ThisApplication.connection != null) {
            ThisApplication.connection.close();
            ThisApplication.connection = null;
        }
        handler = null;
    }

    /**
     * Done, Search and Go on the keyboard all start a search at once and cancel any pending
     * suggestion lookup; other actions return false for the default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO) {
            handler.removeMessages(13);
            suggestionListView.setVisibility(View.GONE);
            handler.obtainMessage(11).sendToTarget();
            return true;
        }
        return false;
    }

    /**
     * Shared by the song list and the queue list; the selected tab picks the dialog, library songs
     * getting the favorite or library dialog depending on SongQueue.isFavorite.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        handler.removeMessages(13);
        hideKeyboard();
        selectedSong = (Song) parent.getItemAtPosition(position);
        selectedPosition = position;
        String title = selectedSong.title;
        String singer = selectedSong.singer;
        // The singer is added only when not empty, e.g. "Hello" with an empty singer shows as
        // "HELLO".
        if (!StringUtils.isEmpty(singer)) {
            title += " - " + singer;
        }
        title = title.toUpperCase();

        int selectedTab = tabs.getSelectedTabPosition();
        if (selectedTab == 0) {
            if (SongQueue.getInstance().isFavorite(selectedSong)) {
                currentDialog = favoriteDialog;
                favoriteDialog.setThumbnail(selectedSong.thumbnail);
                favoriteDialog.setSongTitle(title);
                favoriteDialog.show();
            } else {
                currentDialog = libraryDialog;
                libraryDialog.setThumbnail(selectedSong.thumbnail);
                libraryDialog.setSongTitle(title);
                libraryDialog.show();
            }
        } else {
            currentDialog = queueDialog;
            queueDialog.setThumbnail(selectedSong.thumbnail);
            queueDialog.setSongTitle(title);
            queueDialog.show();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Debounces suggestions: each change cancels the pending lookup and, for more than one
     * character, posts a new one 500 ms later; e.g. typing "a" posts nothing, "ab" posts, and
     * "abc" within 500 ms replaces it.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        handler.removeMessages(13);
        if (searchBox.getText().length() > 0) {
            if(suggestionsEnabled){
                if(searchBox.getText().length() > 1){
                    handler.sendMessageDelayed(handler.obtainMessage(13), 500);
                }
            }
            else{
                suggestionsEnabled = true;
            }
        } else {
            // An empty box clears search state: spinner and suggestions are hidden, the filter is
            // reset and the list scrolls back to the top.
            progressHud.dismiss();
            suggestionListView.setVisibility(View.GONE);
            SongQueue.getInstance().resetFilter();
            songListAdapter.notifyDataSetChanged();
            if (songListView.getCount() > 0) {
                songListView.setSelection(0);
            }
        }
        // Every text change moves to tab 0; the flag keeps onTabSelected from hiding the keyboard
        // during that switch.
        ignoreTextChange = true;
        updateTab(0);
        ignoreTextChange = false;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Handles the search buttons, the bottom bar and the action dialog buttons; dialog cases close
     * currentDialog and then send a command about selectedSong or selectedPosition.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSearch:
                showKeyboard();
                break;
            case R.id.btnDelete:
                // Clearing happens only when there is text, so an already empty box does not
                // trigger onTextChanged again.
                if (searchBox.getText().length() > 0) {
                    searchBox.setText("");
                }
                showKeyboard();
                break;
            case R.id.btnReplay:
                sendReplay();
                break;
            case R.id.btnVolumeDown:
                sendVolumeDown();
                break;
            case R.id.btnVolumeUp:
                sendVolumeUp();
                break;
            case R.id.btnNext:
                sendNext();
                break;
            case R.id.btnPlayPause:
                if (isPlaying) {
                    sendPause();
                } else {
                    sendPlay();
                }
                break;
            case R.id.btnRes:
                currentDialog.dismiss();
                sendSongSelect(selectedSong);
                break;
            case R.id.btnRes1st:
                currentDialog.dismiss();
                sendSongFirst(selectedSong);
                break;
            case R.id.btnFavorite:
                currentDialog.dismiss();
                sendSongFavorite(selectedSong);
                break;
            case R.id.btnUnfavorite:
                currentDialog.dismiss();
                sendSongUnfavorite(selectedSong);
                break;
            case R.id.btnQueueMoveUp:
                currentDialog.dismiss();
                sendPlayIndex(selectedPosition);
                break;
            case R.id.btnQueueMoveFirst:
                currentDialog.dismiss();
                sendMoveToFirst(selectedPosition);
                break;
            case R.id.btnQueueRemove:
                currentDialog.dismiss();
                sendQueueRemove(selectedPosition);
                break;
            default:
                break;
        }
    }

    /**
     * Any touch on a list or the thumbnail hides the suggestions and the keyboard; returning false
     * lets the view still scroll and take clicks.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (suggestionListView.getVisibility() == View.VISIBLE) {
            suggestionListView.setVisibility(View.GONE);
        }
        hideKeyboard();
        return false;
    }

    /**
     * Holds the list from the last lookup; a null list counts as zero rows.
     */
    public class SuggestAdapter extends BaseAdapter {
        private List<String> suggestions;

        public void setSuggestions(List<String> strs) {
            suggestions = strs;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (suggestions != null) {
                return suggestions.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return suggestions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when given and inflates a new one only when there is none.
            View suggestionRow = convertView;
            if (suggestionRow == null) {
                suggestionRow = getLayoutInflater().inflate(R.layout.suggest_list_item, null);
            }
            TextView suggestionText = suggestionRow.findViewById(R.id.lblText);
            suggestionText.setText(suggestions.get(position));
            return suggestionRow;
        }
    }

    /**
     * Shows the queue array from the last message 4 as given; a null array counts as zero rows.
     */
    public class QueueAdapter extends BaseAdapter {
        private Song[] songs;

        public void setSongs(Song[] songs) {
            this.songs = songs;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (songs != null) {
                return songs.length;
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return songs[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            View songRow = view;
            if (songRow == null) {
                songRow = getLayoutInflater().inflate(R.layout.song_list_item, null);
            }
            ThumbnailView thumbnail = songRow.findViewById(R.id.imgThumbnail);
            TextView title = songRow.findViewById(R.id.lblTitle);
            TextView singer = songRow.findViewById(R.id.lblSinger);
            Song song = songs[pos];
            // Title is shown in upper case and the singer with each word capitalized; favorites
            // get the primary color in the title.
            String songTitle = song.title.toUpperCase();
            String songSinger = WordUtils.capitalize(song.singer);

            title.setText(songTitle);
            singer.setText(songSinger);
            if (SongQueue.getInstance().isFavorite(song)) {
                title.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
            } else {
                title.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.text_black));
            }
            thumbnail.loadImage(song.thumbnail, true, true);
            return songRow;
        }
    }

    /**
     * Keeps no data of its own: every call reads the shared SongQueue, so changes there show only
     * after notifyDataSetChanged.
     */
    public class SongListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return SongQueue.getInstance().getCount();
        }

        @Override
        public Object getItem(int position) {
            return SongQueue.getInstance().getSong(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            View songRow = view;
            if (songRow == null) {
                songRow = getLayoutInflater().inflate(R.layout.song_list_item, null);
            }
            ThumbnailView thumbnail = songRow.findViewById(R.id.imgThumbnail);
            TextView title = songRow.findViewById(R.id.lblTitle);
            TextView singer = songRow.findViewById(R.id.lblSinger);
            // Position indexes SongQueue, so the row matches whatever filter SongQueue has
            // applied.
            Song song = SongQueue.getInstance().getSong(pos);
            String songTitle = song.title.toUpperCase();
            String songSinger = WordUtils.capitalize(song.singer);

            title.setText(songTitle);
            singer.setText(songSinger);
            if (SongQueue.getInstance().isFavorite(song)) {
                title.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
            } else {
                title.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.text_black));
            }

            thumbnail.loadImage(song.thumbnail, true, true);
            return songRow;
        }
    }
}
