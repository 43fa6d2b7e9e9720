/*
 * Runs MainActivity end to end against a player object that answers the app's discovery,
 * connection and search requests, and checks connecting, connection errors, search, suggestions,
 * the song and queue dialogs and playback controls both on screen and in what the player records.
 * Each test first copies the player's settings into the system properties, so every value read
 * through System.getProperty, such as JNI's, comes from them. Screen work runs only when waitFor,
 * advance or press drains the main looper, while sockets and HTTP run on real threads, so results
 * from the network are polled rather than checked once. tearDown destroys the activity before it
 * closes the player.
 */
package vn.bririvex.karatuberemote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import player.StandInPlayer;

/**
 * Starts MainActivity as the launcher does, against the stand-in player, and drives the screen as
 * a user does. Timers run on Robolectric's clock; the network answers in real time.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Titles as the song rows show them, upper-cased, in the player's starting favourite order;
     * the player itself records them in mixed case, such as "Amazing Grace".
     */
    private static final List<String> FAVOURITES = Arrays.asList("AMAZING GRACE", "DANNY BOY", "AULD LANG SYNE");
    private StandInPlayer player;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Set only by startPlayer, so tearDown closes the player only in tests that started it.
     */
    private boolean started;

    @Before
    public void loadSettings() throws IOException {
        player = new StandInPlayer("stubs/player/player.properties");
        // Must run before the player or activity starts, so both sides read the same discovery
        // port and strings.
        System.getProperties().putAll(player.settings);
    }

    private void startPlayer() throws IOException {
        player.start();
        started = true;
    }

    private void startActivity() {
        // setup() drives the activity through create, start and resume and makes it visible, so
        // discovery begins as it does on a real launch.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void connect() throws Exception {
        startPlayer();
        startActivity();
        // The song list outlives an activity; the tab label is set on connecting.
        waitFor(() -> tab(1).equals("Selected (0)") && rows(R.id.lvSongList).equals(FAVOURITES));
    }

    @After
    public void tearDown() {
        // Null when a test has already destroyed the activity itself, as
        // connectionErrorOffersRetryAndExit does.
        if (controller != null) {
            controller.destroy();
        }
        if (started) {
            player.close();
        }
    }

    /** Runs the main looper until the condition holds, for 5 s at the most. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline, because what is waited on runs on real threads that Robolectric's
        // clock does not move.
        long end = System.currentTimeMillis() + 5000;
        // Drains once before the first check so work already posted counts; each later pass sleeps
        // 10 ms to let network threads progress, then drains again.
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void advance(long millis) {
        // Moves Robolectric's clock forward and runs every task due by then, which is how the
        // app's timers fire in these tests.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private List<String> rows(int listId) {
        ListView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        // getView with no view to reuse builds a fresh row on each call, so the text read is
        // exactly what the adapter gives for that position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Suggestion rows keep their text in lblText; song and queue rows keep it in lblTitle.
            TextView title = row.findViewById(listId == R.id.lvSuggestion ? R.id.lblText : R.id.lblTitle);
            rows.add(title.getText().toString());
        }
        return rows;
    }

    private void tapRow(int listId, int position) {
        ListView list = activity.findViewById(listId);
        // Invokes the item-click listener directly, so the row need not be laid out or on screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Taps a row of the selected tab's list and a button of the dialog that opens. */
    private void songAction(int position, int buttonId) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Tab 0 is the All tab with the song list; any other selected tab is taken to be the
        // queue.
        tapRow(tabs.getSelectedTabPosition() == 0 ? R.id.lvSongList : R.id.lvQueueList, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The row must have opened a dialog, and the button must both act and dismiss it; what
        // reaches the player is checked by the caller.
        assertTrue(dialog.isShowing());
        dialog.findViewById(buttonId).performClick();
        assertFalse(dialog.isShowing());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String tab(int position) {
        return ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(position).getText().toString();
    }

    private EditText searchBox() {
        return activity.findViewById(R.id.txtSearch);
    }

    private static AlertDialog alert() {
        // Callers must know the latest dialog is an AlertDialog, else the cast throws
        // ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private boolean errorShowing() {
        // The instanceof check comes first so the cast in alert() cannot fail while the
        // ProgressDialog is the latest dialog.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && alert().isShowing();
    }

    /** Dialog buttons act through the main looper. */
    private static void press(View button) {
        button.performClick();
        // Runs the dialog's click handling, and anything it posts, before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private int playPauseIcon() {
        // Tells ic_play from ic_pause by the resource the button's drawable was created from.
        return shadowOf(((ImageButton) activity.findViewById(R.id.btnPlayPause)).getDrawable()).getCreatedFromResId();
    }

    private boolean keyboardShown() {
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    @Test
    public void connectFillsTheSongList() throws Exception {
        startPlayer();
        startActivity();
        // Right after setup the connecting ProgressDialog is the latest dialog, before any reply
        // has come back.
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.connecting), shadowOf(connecting).getMessage());
        waitFor(() -> tab(1).equals("Selected (0)") && rows(R.id.lvSongList).equals(FAVOURITES));
        assertFalse(connecting.isShowing());
        assertEquals("All", tab(0));
        assertEquals(activity.getString(R.string.please_select_song), text(R.id.lblPlayingTitle));
    }

    @Test
    public void connectionErrorOffersRetryAndExit() throws Exception {
        // The player is never started, so discovery gets no reply.
        startActivity();
        Dialog connecting = ShadowDialog.getLatestDialog();
        // No reply within 3 s.
        waitFor(() -> {
            // Each poll moves the clock 3 s so the discovery timeout fires; polling repeats
            // because the resulting error is posted from a real thread.
            advance(3000);
            return errorShowing();
        });
        assertFalse(connecting.isShowing());
        assertEquals(activity.getString(R.string.connection_error), dialogText(alert(), R.id.alertTitle));
        // The first discovery gives up 800 ms after its last datagram.
        Thread.sleep(1000);
        // A discovery port still in use is an error too.
        try (DatagramSocket busy = new DatagramSocket(Integer.parseInt(player.settings.getProperty("jni.f07")))) {
            // Retrying while the port is bound here makes the next discovery fail as well; the
            // socket closes at the end of the block so the retry after it can bind.
            press(alert().getButton(DialogInterface.BUTTON_POSITIVE));
            waitFor(() -> {
                advance(3000);
                return errorShowing();
            });
        }
        press(alert().getButton(DialogInterface.BUTTON_POSITIVE));
        // With the port free, the retry brings back the same connecting dialog, and starting the
        // player lets it connect.
        assertTrue(connecting.isShowing());
        startPlayer();
        waitFor(() -> tab(1).equals("Selected (0)") && !connecting.isShowing());

        // The player closing the connection is an error too.
        player.close();
        // The player hung up without close() being called, so ConnectionThread posts code 3 and
        // the error dialog appears.
        waitFor(this::errorShowing);
        press(alert().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(connecting.isShowing());
        // That discovery queues its error and gives up before the user exits.
        Thread.sleep(1000);
        // The connecting dialog's neutral button exits the app.
        press(((ProgressDialog) connecting).getButton(DialogInterface.BUTTON_NEUTRAL));
        assertTrue(activity.isFinishing());
        // The error still queued from that discovery must not reach the closed screen.
        controller.destroy();
        controller = null;
        // Runs the timers due in the next 3 s after destroy; the test passes only if none of them
        // fails on the destroyed screen.
        advance(3000);
    }

    @Test
    public void failedWriteShowsTheErrorDialog() throws Exception {
        connect();
        // A connection whose socket is gone fails every write.
        ThisApplication.connection.close();
        // close() set the closed flag first, so no code 3 is posted; the error shown comes from
        // this click's failed write.
        activity.findViewById(R.id.btnNext).performClick();
        waitFor(this::errorShowing);
        assertEquals(activity.getString(R.string.connection_error_msg), dialogText(alert(), android.R.id.message));
        // The negative button of the error dialog finishes the activity.
        press(alert().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closedConnectionPostsNothing() throws Exception {
        startPlayer();
        final List<Integer> codes = new ArrayList<>();
        // Records each message code on the main looper in arrival order, with no activity
        // involved.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                codes.add(msg.what);
            }
        };
        ConnectionThread connection = new ConnectionThread(InetAddress.getByName("127.0.0.1"), 6789, handler);
        try {
            // run() has not connected yet, so output() throws before anything is written.
            connection.writeByte((byte) 0);
            fail("wrote before connecting");
        } catch (IOException expected) {
        }
        connection.start();
        // On connecting, the player sends codes 1, 4, 9 and 8 in that order.
        waitFor(() -> codes.equals(Arrays.asList(1, 4, 9, 8)));
        // Closing during the blocked read makes it throw; with the flag already set, run() posts
        // no 3.
        connection.close();
        // Waits up to 2 s for run() to end, then drains the looper so any late message would
        // appear in codes.
        connection.join(2000);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(1, 4, 9, 8), codes);
    }

    @Test
    public void playerMessagesUpdateTheScreen() throws Exception {
        connect();
        // Before anything plays, code 8 reports not playing, so the play icon shows.
        assertEquals(R.mipmap.ic_play, playPauseIcon());
        songAction(0, R.id.btnRes);
        waitFor(() -> player.nowPlaying() != null);
        // With the first song playing, this reservation waits in the queue, so the tab counts one.
        songAction(1, R.id.btnRes);
        waitFor(() -> tab(1).equals("Selected (1)"));
        assertEquals("AMAZING GRACE - JOHN NEWTON", text(R.id.lblPlayingTitle));
        assertEquals(R.mipmap.ic_pause, playPauseIcon());
        assertEquals(Arrays.asList("DANNY BOY"), rows(R.id.lvQueueList));

        // Refreshes go out 3 s after connecting, then every 60 s.
        advance(2000);
        // Real time for a refresh to reach the player if one had gone out; none should, as only 2
        // s of the 3 s have passed on the clock.
        Thread.sleep(300);
        assertEquals(0, player.refreshes());
        // The third second brings the first refresh, and a further 60 s the second.
        advance(1000);
        waitFor(() -> player.refreshes() == 1);
        advance(60000);
        waitFor(() -> player.refreshes() == 2);
    }

    @Test
    public void searchShowsResultsAndClearingRestoresTheList() throws Exception {
        connect();
        // With these settings the leading "REQUEST:" is dropped and a word appended, so the player
        // receives "Foster karaoke".
        searchBox().setText("REQUEST:Foster");
        searchBox().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> rows(R.id.lvSongList).equals(Arrays.asList("OH SUSANNA", "CAMPTOWN RACES")));
        assertEquals("Foster karaoke", player.lastSearch());
        // Emptying the box alone brings back the favourites, with no button pressed.
        searchBox().setText("");
        waitFor(() -> rows(R.id.lvSongList).equals(FAVOURITES));
    }

    @Test
    public void searchQueryRules() throws Exception {
        connect();
        // The query already asks for what jni.f02 adds when it holds jni.f10.
        searchBox().setText("Danny kara");
        // IME_ACTION_GO searches as well; the query is sent unchanged and the player returns no
        // songs, leaving the list empty.
        searchBox().onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(() -> "Danny kara".equals(player.lastSearch()) && rows(R.id.lvSongList).isEmpty());
    }

    @Test
    public void resultsStayUntilTheBoxIsClearedAndPickTheirDialog() throws Exception {
        connect();
        searchBox().setText("stephen");
        searchBox().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> rows(R.id.lvSongList).equals(Arrays.asList("OH SUSANNA", "CAMPTOWN RACES")));
        // A song not in the player's list opens the library dialog.
        tapRow(R.id.lvSongList, 0);
        // The dialog title joins the song's title and singer with " - ".
        assertTrue(ShadowDialog.getLatestDialog() instanceof LibrarySongDialog);
        assertEquals("OH SUSANNA - STEPHEN FOSTER", dialogText(ShadowDialog.getLatestDialog(), R.id.lblTitle));
        // Favouriting sends the song; the player answers with a new list, after which isFavorite
        // matches the result by id.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnFavorite).performClick();
        // Once the player's new list has arrived, it opens the favourite dialog.
        waitFor(() -> {
            // Each poll opens and dismisses a dialog so that only the most recently tapped one is
            // checked.
            tapRow(R.id.lvSongList, 0);
            ShadowDialog.getLatestDialog().dismiss();
            return ShadowDialog.getLatestDialog() instanceof FavoriteSongDialog;
        });
        assertTrue(player.favourites().contains("Oh Susanna"));
        // The box still holds text: the results stay.
        assertEquals(Arrays.asList("OH SUSANNA", "CAMPTOWN RACES"), rows(R.id.lvSongList));
        // The delete button clears the box, which restores the player's list, now four favourites.
        activity.findViewById(R.id.btnDelete).performClick();
        waitFor(() -> rows(R.id.lvSongList).size() == 4);
    }

    @Test
    public void suggestionsShowAndSearch() throws Exception {
        connect();
        ListView suggestions = activity.findViewById(R.id.lvSuggestion);
        // Nothing is looked up below 2 characters.
        searchBox().setText("g");
        // A full second, well past the 500 ms used below, still looks nothing up for a single
        // letter.
        advance(1000);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, suggestions.getVisibility());

        searchBox().setText("gr");
        // 500 ms on the clock lets the typing delay expire; the lookup itself then runs on a real
        // thread.
        advance(500);
        waitFor(() -> suggestions.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Amazing Grace", "Greensleeves"), rows(R.id.lvSuggestion));
        // Touching a list hides them and the keyboard.
        activity.findViewById(R.id.btnSearch).performClick();
        // Only the down event is dispatched, so hiding happens as the touch begins.
        activity.findViewById(R.id.lvSongList).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.GONE, suggestions.getVisibility());
        assertFalse(keyboardShown());

        searchBox().setText("gre");
        advance(500);
        waitFor(() -> suggestions.getVisibility() == View.VISIBLE);
        // Tapping a suggestion puts its text, upper-cased, in the box and searches at once with
        // the same appended word.
        tapRow(R.id.lvSuggestion, 0);
        assertEquals("GREENSLEEVES", searchBox().getText().toString());
        waitFor(() -> rows(R.id.lvSongList).equals(Arrays.asList("GREENSLEEVES")));
        assertEquals("GREENSLEEVES karaoke", player.lastSearch());
    }

    @Test
    public void songActionsReachThePlayer() throws Exception {
        connect();
        tapRow(R.id.lvSongList, 0);
        // A row from the player's list opens the favourite dialog rather than the library one.
        assertTrue(ShadowDialog.getLatestDialog() instanceof FavoriteSongDialog);
        assertEquals("AMAZING GRACE - JOHN NEWTON", dialogText(ShadowDialog.getLatestDialog(), R.id.lblTitle));
        // Nothing is playing yet, so the first reservation starts at once instead of queueing.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRes).performClick();
        waitFor(() -> "Amazing Grace".equals(player.nowPlaying()));
        songAction(1, R.id.btnRes);
        waitFor(() -> player.queue().size() == 1);
        // Reserve-first puts Auld Lang Syne ahead of Danny Boy, which was already queued.
        songAction(2, R.id.btnRes1st);
        waitFor(() -> player.queue().equals(Arrays.asList("Auld Lang Syne", "Danny Boy")));
        // Unfavourite removes the row from the screen and the song from the player's list.
        songAction(2, R.id.btnUnfavorite);
        waitFor(() -> rows(R.id.lvSongList).equals(Arrays.asList("AMAZING GRACE", "DANNY BOY")));
        assertEquals(Arrays.asList("Amazing Grace", "Danny Boy"), player.favourites());
    }

    @Test
    public void queueActionsSendTheRowIndex() throws Exception {
        connect();
        // The first reservation plays and the next two queue, so the tab reads 0, 1 and then 2
        // after each one.
        for (int i = 0; i < 3; i++) {
            final int count = i;
            songAction(i, R.id.btnRes);
            waitFor(() -> tab(1).equals("Selected (" + count + ")") && player.nowPlaying() != null);
        }
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // Row 1 is Danny Boy; moving it first reverses the two queued songs.
        songAction(1, R.id.btnQueueMoveFirst);
        waitFor(() -> rows(R.id.lvQueueList).equals(Arrays.asList("AULD LANG SYNE", "DANNY BOY")));
        songAction(1, R.id.btnQueueRemove);
        waitFor(() -> rows(R.id.lvQueueList).equals(Arrays.asList("AULD LANG SYNE")));
        // Move-up on row 0 plays that song now, which empties the queue.
        songAction(0, R.id.btnQueueMoveUp);
        waitFor(() -> tab(1).equals("Selected (0)") && text(R.id.lblPlayingTitle).equals("AULD LANG SYNE - ROBERT BURNS"));
    }

    @Test
    public void playerControls() throws Exception {
        connect();
        songAction(0, R.id.btnRes);
        waitFor(() -> player.playing() && playPauseIcon() == R.mipmap.ic_pause);
        songAction(1, R.id.btnRes);
        waitFor(() -> player.queue().size() == 1);
        // Play-pause toggles the player, and code 8 flips the icon to match.
        activity.findViewById(R.id.btnPlayPause).performClick();
        waitFor(() -> !player.playing() && playPauseIcon() == R.mipmap.ic_play);
        activity.findViewById(R.id.btnPlayPause).performClick();
        waitFor(() -> player.playing() && playPauseIcon() == R.mipmap.ic_pause);
        activity.findViewById(R.id.btnNext).performClick();
        waitFor(() -> text(R.id.lblPlayingTitle).equals("DANNY BOY - FREDERIC WEATHERLY"));
        activity.findViewById(R.id.btnPlayPause).performClick();
        waitFor(() -> !player.playing() && playPauseIcon() == R.mipmap.ic_play);
        // Replay sets the current song playing again from a paused state.
        activity.findViewById(R.id.btnReplay).performClick();
        waitFor(() -> player.playing() && playPauseIcon() == R.mipmap.ic_pause);
        // Each volume step is 10, starting from 50.
        activity.findViewById(R.id.btnVolumeUp).performClick();
        waitFor(() -> player.volume() == 60);
        activity.findViewById(R.id.btnVolumeDown).performClick();
        waitFor(() -> player.volume() == 50);
        // The activity consumes the hardware volume keys and sends them as the same steps as the
        // buttons.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        waitFor(() -> player.volume() == 60);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        waitFor(() -> player.volume() == 50);
    }

    @Test
    public void backAsksToConfirm() throws Exception {
        connect();
        // Back shows a confirmation; its negative button keeps the activity and its positive
        // button finishes it.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_confirm), dialogText(alert(), android.R.id.message));
        press(alert().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(alert().isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        press(alert().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabsShowTheirPageAndButtonsOpenTheKeyboard() throws Exception {
        connect();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lvQueueList).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lvSongList).getVisibility());
        // The search button shows the keyboard; selecting the All tab hides it again.
        activity.findViewById(R.id.btnSearch).performClick();
        assertTrue(keyboardShown());
        tabs.getTabAt(0).select();
        assertFalse(keyboardShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lvSongList).getVisibility());
        searchBox().setText("boy");
        // Delete clears the text and leaves the keyboard up for typing.
        activity.findViewById(R.id.btnDelete).performClick();
        assertEquals("", searchBox().getText().toString());
        assertTrue(keyboardShown());
    }
}
