package com.sytenex.androidtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sytenex.androidtv.Activity.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;
import standin.TvProvider;

/**
 * Runs the app in its host as a TV would: launches the launcher activity, follows every activity the app
 * starts and finishes (a small stack), and drives it with the steps of the start (see README). Used by the
 * start and by the tests.
 */
public class AppDriver {

    private static final long UNTIL_TIMEOUT_MS = 20_000;

    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final PrintStream mOut;
    private final List<String> mServerLog = new ArrayList<>();
    private final List<Intent> mStarted = new ArrayList<>();
    private boolean mFollow = true;
    private int mLogMark;
    private int mLogItems;

    public AppDriver(PrintStream out) {
        mOut = out;
        StandInServer.start();
        // The TV's home-screen provider, which the TV holds for every app.
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
    }

    /** Launches the manifest's launcher activity as the TV launcher does. */
    public AppDriver launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return launch(intent);
    }

    /** Launches the given intent's activity as the first of the stack. */
    public AppDriver launch(Intent intent) {
        push(intent);
        settle();
        return this;
    }

    /** Runs the steps, separated by ';'. */
    public AppDriver run(String steps) {
        for (String step : steps.split(";")) {
            step = step.trim();
            if (!step.isEmpty()) {
                step(step);
            }
        }
        return this;
    }

    public void step(String step) {
        print("> " + step);
        String[] parts = step.split(" ", 2);
        String arg = parts.length > 1 ? parts[1].trim() : "";
        switch (parts[0]) {
            case "wait": waitMs(Long.parseLong(arg)); break;
            case "until": until(arg); break;
            case "key": key(arg); break;
            case "click": click(arg); break;
            case "card": String[] rc = arg.split(" "); card(Integer.parseInt(rc[0]), Integer.parseInt(rc[1])); break;
            case "select": String[] sel = arg.split(" "); select(Integer.parseInt(sel[0]), Integer.parseInt(sel[1])); break;
            case "type": type(arg); break;
            case "restart": restart(); break;
            case "server": if (arg.equals("off")) StandInServer.stop(); else StandInServer.start(); break;
            case "back": key("BACK"); break;
            case "dump": print(dump()); break;
            case "job": job(arg); print(channels()); break;
            case "channels": print(channels()); break;
            case "open": String[] tn = arg.split(" "); open(tn[0], Integer.parseInt(tn[1])); break;
            case "orb": orb(); break;
            case "action": action(arg); break;
            case "shot": shot(arg); break;
            default: throw new IllegalArgumentException("Unknown step: " + step);
        }
        settle();
    }

    /*************/
    /** ACTIONS **/
    /*************/

    /** Lets the app run ms of real time, idling the main looper while background threads work. */
    public void waitMs(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until text is on screen; fails after 20 s. */
    public void until(String text) {
        long end = System.currentTimeMillis() + UNTIL_TIMEOUT_MS;
        while (!screenText().contains(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Not on screen after 20 s: \"" + text + "\"\n" + dump());
            }
            idle();
        }
    }

    /** Runs until an activity of the given class is in front; fails after 20 s. */
    public void untilActivity(Class<? extends Activity> type) {
        long end = System.currentTimeMillis() + UNTIL_TIMEOUT_MS;
        while (mStack.isEmpty() || !type.isInstance(current())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Not in front after 20 s: " + type.getSimpleName() + "\n" + dump());
            }
            idle();
        }
        settle();
    }

    /** Runs until the current rows screen has at least count rows (a page's rows come one request after another); fails after 60 s. */
    public void untilRows(int count) {
        long end = System.currentTimeMillis() + 3 * UNTIL_TIMEOUT_MS;
        while (rowCount(rowsFragment()) < count) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Fewer than " + count + " rows after 60 s\n" + dump());
            }
            idle();
        }
        settle();
    }

    /**
     * Runs until the stand-in server logs a request whose line contains text, after the line the previous call
     * matched (so successive calls follow the requests in order); fails after 60 s.
     */
    public void untilServerLog(String text) {
        long end = System.currentTimeMillis() + 3 * UNTIL_TIMEOUT_MS;
        while (true) {
            List<String> log = serverLog();
            for (int i = mLogMark; i < log.size(); i++) {
                if (log.get(i).contains(text)) {
                    mLogMark = i + 1;
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("No request \"" + text + "\" after 60 s\n" + String.join("\n", log));
            }
            idle();
        }
    }

    /** Runs until the stand-in server has had no request for ms (the app's background loading is over); at most 60 s. */
    public void untilServerQuiet(long ms) {
        long end = System.currentTimeMillis() + 3 * UNTIL_TIMEOUT_MS;
        long quietSince = System.currentTimeMillis();
        int seen = serverLog().size();
        while (System.currentTimeMillis() - quietSince < ms && System.currentTimeMillis() < end) {
            idle();
            if (serverLog().size() != seen) {
                seen = mServerLog.size();
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /** Runs until the app has started count screens or other apps' intents in all (see started()); fails after 20 s. */
    public void untilStarted(int count) {
        long end = System.currentTimeMillis() + UNTIL_TIMEOUT_MS;
        while (mStarted.size() < count) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Nothing started after 20 s\n" + dump());
            }
            idle();
        }
    }

    /** The current activity goes to the background and comes back, as when a screen it started returns. */
    public void pauseResume() {
        mStack.get(mStack.size() - 1).pause().stop().restart().start().resume().visible();
        settle();
    }

    public void key(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        Activity activity = current();
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else if (code == KeyEvent.KEYCODE_BACK) {
            activity.onBackPressed();
        } else {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    /** Selects the current screen's search orb (title_orb), as the remote's select on it does. */
    public void orb() {
        View orb = root().findViewById(androidx.leanback.R.id.title_orb);
        if (orb == null || !orb.isShown()) {
            throw new AssertionError("No search orb\n" + dump());
        }
        orb.performClick();
    }

    /**
     * Selects the player's control of this class (simple name, e.g. SkipNextAction) through the glue's own
     * onActionClicked, as the remote's select on it does.
     */
    public void action(String name) {
        PlaybackTransportControlGlue<?> glue = glue();
        List<String> names = new ArrayList<>();
        for (ObjectAdapter actions : new ObjectAdapter[] {glue.getControlsRow().getPrimaryActionsAdapter(), glue.getControlsRow().getSecondaryActionsAdapter()}) {
            for (int i = 0; actions != null && i < actions.size(); i++) {
                names.add(actions.get(i).getClass().getSimpleName());
                if (actions.get(i).getClass().getSimpleName().equals(name)) {
                    glue.onActionClicked((Action) actions.get(i));
                    return;
                }
            }
        }
        throw new AssertionError("No control " + name + " in " + names);
    }

    /** The glue of the current screen's player fragment. */
    private PlaybackTransportControlGlue<?> glue() {
        if (current() instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) current()).getSupportFragmentManager().getFragments()) {
                for (Field field : fragment.getClass().getDeclaredFields()) {
                    if (PlaybackTransportControlGlue.class.isAssignableFrom(field.getType())) {
                        try {
                            field.setAccessible(true);
                            return (PlaybackTransportControlGlue<?>) field.get(fragment);
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
        throw new AssertionError("No player on screen\n" + dump());
    }

    /** Clicks the visible view, dialog button or card whose text contains text. */
    public void click(String text) {
        View view = findText(root(), text);
        if (view == null) {
            throw new AssertionError("No view with text \"" + text + "\"\n" + dump());
        }
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            throw new AssertionError("Nothing clickable holds \"" + text + "\"");
        }
        view.performClick();
    }

    /** Clicks the card at row r, column c of the current rows screen (0-based). */
    public void card(int r, int c) {
        card(r, c, true);
    }

    /** Moves the selection to the card at row r, column c (0-based) as the remote's arrows do, without clicking. */
    public void select(int r, int c) {
        card(r, c, false);
    }

    /** The column (0-based) of the first card of row r whose texts contain text, waiting up to 20 s for it; -1 if none. */
    public int column(int r, String text) {
        long end = System.currentTimeMillis() + UNTIL_TIMEOUT_MS;
        do {
            Fragment rows = rowsFragment();
            ObjectAdapter adapter = rows instanceof BrowseSupportFragment ? ((BrowseSupportFragment) rows).getAdapter()
                    : rows instanceof RowsSupportFragment ? ((RowsSupportFragment) rows).getAdapter() : null;
            if (adapter != null && adapter.size() > r && adapter.get(r) instanceof ListRow) {
                ObjectAdapter cards = ((ListRow) adapter.get(r)).getAdapter();
                for (int j = 0; j < cards.size(); j++) {
                    if (cardText(cards.getPresenter(cards.get(j)), cards.get(j)).contains(text)) {
                        return j;
                    }
                }
            }
            idle();
        } while (System.currentTimeMillis() < end);
        return -1;
    }

    private void card(int r, int c, boolean click) {
        VerticalGridSupportFragment grid = gridFragment();
        if (grid != null) {
            gridCard(grid, r * grid.getGridPresenter().getNumberOfColumns() + c, click);
            return;
        }
        Fragment rows = rowsFragment();
        if (rows == null) {
            throw new AssertionError("No rows on screen\n" + dump());
        }
        // A page builds its rows one after another: waits (up to 20 s) until row r is there.
        long end = System.currentTimeMillis() + UNTIL_TIMEOUT_MS;
        while (rowCount(rows) <= r && System.currentTimeMillis() < end) {
            idle();
        }
        boolean[] clicked = {false};
        ListRowPresenter.SelectItemViewHolderTask task = new ListRowPresenter.SelectItemViewHolderTask(c);
        task.setItemTask(new Presenter.ViewHolderTask() {
            @Override
            public void run(Presenter.ViewHolder holder) {
                clicked[0] = true;
                holder.view.requestFocus();
                if (click) {
                    holder.view.performClick();
                }
            }
        });
        if (rows instanceof BrowseSupportFragment && ((BrowseSupportFragment) rows).getRowsSupportFragment() != null) {
            // Through the inner rows: the browse fragment's own call needs headers, which a page may disable.
            ((BrowseSupportFragment) rows).getRowsSupportFragment().setSelectedPosition(r, false, task);
        } else if (rows instanceof BrowseSupportFragment) {
            ((BrowseSupportFragment) rows).setSelectedPosition(r, false, task);
        } else {
            ((RowsSupportFragment) rows).setSelectedPosition(r, false, task);
        }
        for (int i = 0; i < 50 && !clicked[0]; i++) {
            idle();
        }
        if (!clicked[0]) {
            throw new AssertionError("No card " + c + " in row " + r + "\n" + dump());
        }
    }

    /** On a grid screen: selects the card at index (as moving the focus there does), and clicks it if asked. */
    private void gridCard(VerticalGridSupportFragment grid, int index, boolean click) {
        if (grid.getAdapter() == null || index >= grid.getAdapter().size()) {
            throw new AssertionError("No card " + index + " in the grid\n" + dump());
        }
        grid.setSelectedPosition(index);
        for (int i = 0; i < 50; i++) {
            idle();
            List<VerticalGridView> views = new ArrayList<>();
            collect(grid.getView(), VerticalGridView.class, views);
            RecyclerView.ViewHolder holder = views.isEmpty() ? null : views.get(0).findViewHolderForAdapterPosition(index);
            if (holder != null) {
                // The presenter's own view holds the click listener (the item view may be its shadow wrapper).
                View card = ((ItemBridgeAdapter.ViewHolder) holder).getViewHolder().view;
                card.requestFocus();
                if (click) {
                    card.performClick();
                }
                return;
            }
        }
        throw new AssertionError("Card " + index + " of the grid not laid out\n" + dump());
    }

    /** Types into the focused text field (or the first one shown) and submits it. */
    public void type(String text) {
        View focused = current().getCurrentFocus();
        EditText field = focused instanceof EditText ? (EditText) focused : null;
        if (field == null) {
            List<EditText> fields = new ArrayList<>();
            collect(root(), EditText.class, fields);
            if (fields.isEmpty()) {
                throw new AssertionError("No text field\n" + dump());
            }
            field = fields.get(0);
        }
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Runs the scheduled job whose service is named name (simple or full class name) as the TV's scheduler does:
     * a fresh service gets onStartJob and runs until it calls jobFinished (20 s at most); the job then leaves the
     * pending jobs.
     */
    public void job(String name) {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        JobInfo info = null;
        for (JobInfo pending : scheduler.getAllPendingJobs()) {
            String service = pending.getService().getClassName();
            if (service.equals(name) || service.endsWith("." + name)) {
                info = pending;
            }
        }
        if (info == null) {
            throw new AssertionError("No scheduled job " + name + ": " + scheduler.getAllPendingJobs());
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends JobService> cls = (Class<? extends JobService>) Class.forName(info.getService().getClassName());
            ServiceController<? extends JobService> controller = Robolectric.buildService(cls).create();
            JobService service = controller.get();
            ShadowJobService shadow = Shadow.extract(service);
            int logs = ShadowLog.getLogs().size();
            if (service.onStartJob(jobParameters(info))) {
                long end = System.currentTimeMillis() + UNTIL_TIMEOUT_MS;
                while (!shadow.getIsJobFinished()) {
                    if (System.currentTimeMillis() > end) {
                        throw new AssertionError("Job " + name + " not finished after 20 s");
                    }
                    idle();
                }
            }
            controller.destroy();
            scheduler.cancel(info.getId());
            // What went wrong while it ran (the app logs its errors and goes on).
            List<ShadowLog.LogItem> items = ShadowLog.getLogs();
            for (ShadowLog.LogItem item : items.subList(Math.min(logs, items.size()), items.size())) {
                if (item.type >= android.util.Log.ERROR) {
                    print("  [log] " + item.tag + ": " + item.msg);
                }
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError("Scheduled a job service that does not exist: " + info.getService(), e);
        }
    }

    /** The parameters the scheduler hands a job: its id and extras (the constructor is the platform's own). */
    private static JobParameters jobParameters(JobInfo info) {
        Constructor<?> constructor = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (constructor == null || c.getParameterCount() > constructor.getParameterCount()) {
                constructor = c;
            }
        }
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean id = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                args[i] = id ? 0 : info.getId();
                id = true;
            } else if (types[i] == boolean.class) {
                args[i] = false;
            } else if (types[i] == PersistableBundle.class) {
                args[i] = info.getExtras();
            } else if (types[i] == Bundle.class) {
                args[i] = info.getTransientExtras();
            }
        }
        try {
            constructor.setAccessible(true);
            return (JobParameters) constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rows of the TV's home-screen provider: channels, preview programmes and watch-next programmes. */
    public String channels() {
        StringBuilder sb = new StringBuilder();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri[] tables = {TvContract.Channels.CONTENT_URI, TvContract.PreviewPrograms.CONTENT_URI, TvContract.WatchNextPrograms.CONTENT_URI};
        for (Uri table : tables) {
            try (Cursor cursor = resolver.query(table, null, null, null, null)) {
                sb.append(table.getLastPathSegment()).append(": ").append(cursor.getCount()).append('\n');
                while (cursor.moveToNext()) {
                    sb.append(" ");
                    // The intents last: they hold whole items, whose start is enough to see where they lead.
                    for (boolean intents : new boolean[] {false, true}) {
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String value = cursor.getString(i);
                            if (value != null && cursor.getColumnName(i).endsWith("intent_uri") == intents) {
                                sb.append(' ').append(cursor.getColumnName(i)).append('=').append(value.length() > 160 ? value.substring(0, 160) + "..." : value);
                            }
                        }
                    }
                    sb.append('\n');
                }
            }
        }
        return sb.toString();
    }

    /**
     * Opens the home-screen entry at row n (1-based) of the stand-in TV provider's table (preview_program,
     * watch_next_program) as the TV's home screen does when the user selects it: its intent_uri starts.
     */
    public void open(String table, int n) {
        Uri uri = Uri.parse("content://" + TvContract.AUTHORITY + "/" + table);
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            if (!cursor.moveToPosition(n - 1)) {
                throw new AssertionError("No row " + n + " in " + table + "\n" + channels());
            }
            startOnTop(Intent.parseUri(cursor.getString(cursor.getColumnIndexOrThrow("intent_uri")), Intent.URI_INTENT_SCHEME));
        } catch (java.net.URISyntaxException e) {
            throw new AssertionError("Not an intent in " + table + " row " + n, e);
        }
    }

    /** Finishes everything and launches the launcher again; preferences and stored data stay. */
    public void restart() {
        while (!mStack.isEmpty()) {
            ActivityController<? extends Activity> controller = mStack.remove(mStack.size() - 1);
            controller.pause().stop().destroy();
        }
        Glide.get(RuntimeEnvironment.getApplication()).clearMemory();
        launch();
    }

    public void shot(String file) {
        View decor = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /************/
    /** SCREEN **/
    /************/

    public Activity current() {
        if (mStack.isEmpty()) {
            throw new AssertionError("The app has no activity left");
        }
        return mStack.get(mStack.size() - 1).get();
    }

    public boolean isFinished() {
        return mStack.isEmpty();
    }

    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View root() {
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            return dialog.getWindow().getDecorView();
        }
        return current().getWindow().getDecorView();
    }

    /** Every visible text of the current activity and any dialog over it. */
    public String screenText() {
        if (mStack.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        texts(current().getWindow().getDecorView(), sb);
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            texts(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    /** The current activity, any dialog, each row's cards' texts and the other visible texts. */
    public String dump() {
        StringBuilder sb = new StringBuilder();
        if (mStack.isEmpty()) {
            return "(no activity: the app has finished)";
        }
        Activity activity = current();
        sb.append("activity: ").append(activity.getClass().getSimpleName());
        Intent intent = activity.getIntent();
        if (intent != null && intent.getExtras() != null) {
            sb.append(" extras=").append(new java.util.TreeSet<>(intent.getExtras().keySet()));
        }
        sb.append('\n');
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            sb.append("dialog:\n");
            dumpView(dialog.getWindow().getDecorView(), sb, "  ", true);
        }
        Fragment rows = rowsFragment();
        ObjectAdapter adapter = rows instanceof BrowseSupportFragment ? ((BrowseSupportFragment) rows).getAdapter()
                : rows instanceof RowsSupportFragment ? ((RowsSupportFragment) rows).getAdapter() : null;
        if (adapter != null) {
            for (int i = 0; i < adapter.size(); i++) {
                Object row = adapter.get(i);
                sb.append("row ").append(i);
                if (row instanceof Row && ((Row) row).getHeaderItem() != null) {
                    sb.append(" \"").append(((Row) row).getHeaderItem().getName()).append('"');
                }
                sb.append(": [");
                if (row instanceof ListRow) {
                    ObjectAdapter cards = ((ListRow) row).getAdapter();
                    for (int j = 0; j < cards.size(); j++) {
                        sb.append(j == 0 ? "" : " | ").append(cardText(cards.getPresenter(cards.get(j)), cards.get(j)));
                    }
                } else {
                    sb.append(row == null ? "" : row.getClass().getSimpleName());
                    if (row instanceof DetailsOverviewRow && ((DetailsOverviewRow) row).getActionsAdapter() != null) {
                        ObjectAdapter actions = ((DetailsOverviewRow) row).getActionsAdapter();
                        for (int j = 0; j < actions.size(); j++) {
                            sb.append(j == 0 ? ": " : " | ").append(((Action) actions.get(j)).getLabel1());
                        }
                    }
                }
                sb.append("]\n");
            }
        }
        VerticalGridSupportFragment grid = gridFragment();
        ObjectAdapter gridAdapter = grid != null ? grid.getAdapter() : null;
        if (gridAdapter != null) {
            sb.append("grid: [");
            for (int j = 0; j < gridAdapter.size(); j++) {
                sb.append(j == 0 ? "" : " | ").append(cardText(gridAdapter.getPresenter(gridAdapter.get(j)), gridAdapter.get(j)));
            }
            sb.append("]\n");
        }
        sb.append("screen:\n");
        dumpView(activity.getWindow().getDecorView(), sb, "  ", adapter == null && gridAdapter == null);
        return sb.toString();
    }

    /** The texts a card shows: its presenter binds the item into a fresh view. */
    private String cardText(Presenter presenter, Object item) {
        try {
            Presenter.ViewHolder holder = presenter.onCreateViewHolder(new FrameLayout(current()));
            presenter.onBindViewHolder(holder, item);
            StringBuilder sb = new StringBuilder();
            texts(holder.view, sb);
            presenter.onUnbindViewHolder(holder);
            String text = sb.toString().trim().replace('\n', ' ');
            return text.isEmpty() ? "(" + item.getClass().getSimpleName() + ")" : text;
        } catch (Exception e) {
            return "(" + item.getClass().getSimpleName() + ")";
        }
    }

    private static int rowCount(Fragment rows) {
        ObjectAdapter adapter = rows instanceof BrowseSupportFragment ? ((BrowseSupportFragment) rows).getAdapter()
                : rows instanceof RowsSupportFragment ? ((RowsSupportFragment) rows).getAdapter() : null;
        return adapter == null ? 0 : adapter.size();
    }

    /** The rows fragment of the current screen (a browse page or a details page's rows), if any. */
    private Fragment rowsFragment() {
        if (!(current() instanceof FragmentActivity)) {
            return null;
        }
        return findRows(((FragmentActivity) current()).getSupportFragmentManager().getFragments());
    }

    /** The grid fragment (VerticalGridSupportFragment) of the current screen, if any. */
    private VerticalGridSupportFragment gridFragment() {
        if (!(current() instanceof FragmentActivity)) {
            return null;
        }
        for (Fragment fragment : ((FragmentActivity) current()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VerticalGridSupportFragment && fragment.isVisible()) {
                return (VerticalGridSupportFragment) fragment;
            }
        }
        return null;
    }

    private static Fragment findRows(List<Fragment> fragments) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof BrowseSupportFragment && fragment.isVisible()) {
                return fragment;
            }
            if (fragment instanceof DetailsSupportFragment && fragment.isVisible()) {
                return ((DetailsSupportFragment) fragment).getRowsSupportFragment();
            }
            if (fragment instanceof RowsSupportFragment && fragment.isVisible()) {
                return fragment;
            }
            Fragment inner = fragment.isAdded() ? findRows(fragment.getChildFragmentManager().getFragments()) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private void dumpView(View view, StringBuilder sb, String indent, boolean grids) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof HorizontalGridView) {
            if (!grids) {
                return;
            }
            StringBuilder cards = new StringBuilder();
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                StringBuilder card = new StringBuilder();
                texts(group.getChildAt(i), card);
                cards.append(i == 0 ? "" : " | ").append(card.toString().trim().replace('\n', ' '));
            }
            sb.append(indent).append("row: [").append(cards).append("]\n");
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                sb.append(indent).append(view instanceof EditText ? "field: " : "").append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dumpView(group.getChildAt(i), sb, indent, grids);
            }
        }
    }

    private static void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                sb.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), sb);
            }
        }
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText() != null && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, out);
            }
        }
    }

    /*************/
    /** RUNNING **/
    /*************/

    /** One slice of time: the main looper runs 10 ms of its clock while other threads get real time. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        follow();
        createSurfaces();
    }

    /**
     * The window system creates a shown SurfaceView's surface: each visible SurfaceView gets a holder with a real
     * surface (Robolectric's has none), and the callbacks added to it so far get surfaceCreated, once.
     */
    private void createSurfaces() {
        if (mStack.isEmpty() || current().getWindow() == null) {
            return;
        }
        List<SurfaceView> views = new ArrayList<>();
        collect(current().getWindow().getDecorView(), SurfaceView.class, views);
        for (SurfaceView view : views) {
            ShadowSurfaceView shadow = Shadow.extract(view);
            if (shadow.getFakeSurfaceHolder() instanceof ShownSurfaceHolder) {
                continue;
            }
            ShownSurfaceHolder holder = new ShownSurfaceHolder();
            for (SurfaceHolder.Callback callback : shadow.getFakeSurfaceHolder().getCallbacks()) {
                holder.addCallback(callback);
            }
            try {
                Field field = ShadowSurfaceView.class.getDeclaredField("fakeSurfaceHolder");
                field.setAccessible(true);
                field.set(shadow, holder);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
    }

    /** A SurfaceView's holder once the surface exists. */
    private static final class ShownSurfaceHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        private final Surface mSurface = new Surface(new SurfaceTexture(false));

        @Override
        public Surface getSurface() {
            return mSurface;
        }
    }

    private void settle() {
        for (int i = 0; i < 20; i++) {
            idle();
        }
        printServerLog();
    }

    /** Starts what the app started and drops what it finished. */
    private void follow() {
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                // An intent for another app (e.g. a web link): shown, not run.
                print("  [start " + next.getAction() + " " + next.getDataString() + "]");
                mStarted.add(next);
                changed = true;
            } else if (next != null && !mFollow) {
                print("  [start " + next.getComponent().getShortClassName() + extras(next) + " (not followed)]");
                mStarted.add(next);
                changed = true;
            } else if (next != null) {
                startOnTop(next);
                changed = true;
            }
            for (int i = mStack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = mStack.get(i);
                if (controller.get().isFinishing() || controller.get().isDestroyed()) {
                    boolean top = i == mStack.size() - 1;
                    mStack.remove(i);
                    if (!controller.get().isDestroyed()) {
                        controller.pause().stop().destroy();
                    }
                    print("  [finished " + controller.get().getClass().getSimpleName() + "]");
                    if (top && !mStack.isEmpty()) {
                        mStack.get(mStack.size() - 1).resume().visible();
                    }
                    changed = true;
                }
            }
        }
    }

    /** Starts the intent's activity over the current one, which pauses. */
    private void startOnTop(Intent intent) {
        if (!mStack.isEmpty()) {
            mStack.get(mStack.size() - 1).pause();
        }
        push(intent);
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            print("  [start " + cls.getSimpleName() + extras(intent) + "]");
            mStarted.add(intent);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            mStack.add(controller);
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError("Started an activity that does not exist: " + intent, e);
        }
    }

    private static String extras(Intent intent) {
        return intent.getExtras() != null ? " " + new java.util.TreeSet<>(intent.getExtras().keySet()) : "";
    }

    private void printServerLog() {
        for (String line : StandInServer.takeLog()) {
            mServerLog.add(line);
            print("  [server] " + line);
        }
        // The ad SDK's and the media heartbeat's stand-ins log each call.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; mLogItems < logs.size(); mLogItems++) {
            ShadowLog.LogItem item = logs.get(mLogItems);
            if (item.tag.equals("SVSAdManager") || item.tag.equals("MediaHeartbeat")) {
                print("  [" + item.tag + "] " + item.msg);
            }
        }
    }

    /** Every intent the app started, in order (its own activities and other apps'). */
    public List<Intent> started() {
        return mStarted;
    }

    /** The last intent the app started, or null. */
    public Intent lastStarted() {
        return mStarted.isEmpty() ? null : mStarted.get(mStarted.size() - 1);
    }

    /**
     * With false, the activities the app starts are recorded and logged but not run, so the current screen stays
     * (a test of where a screen routes, apart from the screens it routes to).
     */
    public AppDriver follow(boolean follow) {
        mFollow = follow;
        return this;
    }

    /** Every request the stand-in server saw since this driver started. */
    public List<String> serverLog() {
        printServerLog();
        return mServerLog;
    }

    private void print(String line) {
        if (mOut != null) {
            mOut.println(line);
        }
    }

    /** Ends the run: destroys the activities left and clears Glide, whose memory cache would hide requests. */
    public void close() {
        while (!mStack.isEmpty()) {
            ActivityController<? extends Activity> controller = mStack.remove(mStack.size() - 1);
            controller.pause().stop().destroy();
        }
        Glide.tearDown();
    }
}
