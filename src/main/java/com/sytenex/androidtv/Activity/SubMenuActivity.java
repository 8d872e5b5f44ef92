/*
 * Turns a menu entry into a screen. openMenuItem reads the entry's tipo and starts the matching
 * activity, passing the entry or its fields as extras. SubMenuFragment shows an entry's children
 * as one row and sends each click back through openMenuItem. A "submenu" child can reopen this
 * same activity, so nesting of any depth goes through the same path. The logout tipo is the one
 * case that works off the main thread and resets the task.
 */
package com.sytenex.androidtv.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;

import com.sytenex.androidtv.ApiObject.Estructura.MenuItem;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.Presenter.Portada.MenuItemPresenter;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Utils.GigyaUtils;
import com.sytenex.androidtv.Utils.MenuUtils;

import java.util.concurrent.Executors;

/**
 * Submenu: the children of a menu item in one row drawn by MenuItemPresenter, each routed by its
 * tipo to the same screens, with the same extras, as the front page's menu row.
 */
public class SubMenuActivity extends BaseActivity {

    /**
     * Holds the same string that openMenuItem writes as a literal for "buscadorAZ", "submenu" and
     * "informacion", so SubMenuFragment can read back the entry that opened it.
     */
    public static final String KEY_MENU_ITEM = "com.sytenex.androidtv.key_menu_item";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_menu_activity);

        // When saved state exists, the fragment manager restores the fragment itself, so adding
        // one here would create a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.sub_menu_container, new SubMenuFragment()).commit();
        }
    }

    /**
     * Opens the screen of a menu entry by its tipo, as the front page's menu row does.
     */
    public static void openMenuItem(BaseActivity context, MenuItem menuItem) {
        // A switch on a null String throws NullPointerException, so an entry with no tipo is
        // ignored here instead.
        if (menuItem.getTipo() == null) {
            return;
        }
        switch (menuItem.getTipo()) {
            case "portada":
            case "portada4k":
                // Without url_content the sub-cover page has nothing to load, so the click does
                // nothing; the logo may still be null.
                if (menuItem.getUrlContent() != null) {
                    Intent portadaIntent = new Intent(context, SubPortadaActivity.class);
                    portadaIntent.putExtra("com.sytenex.androidtv.key_sub_portada_activity_title", menuItem.getTitle());
                    portadaIntent.putExtra("com.sytenex.androidtv.key_sub_portada_activity_url_content", menuItem.getUrlContent());
                    portadaIntent.putExtra("com.sytenex.androidtv.key_sub_portada_activity_logo", menuItem.getLogo());
                    context.startActivity(portadaIntent);
                }
                break;
            case "buscadorAZ":
                Intent azIntent = new Intent(context, AZSelectorActivity.class);
                azIntent.putExtra("com.sytenex.androidtv.key_menu_item", menuItem);
                context.startActivity(azIntent);
                break;
            case "submenu":
                // Example: the title "Mis Contenidos" lowercases to "mis contenidos", which
                // matches, so a logged-in user gets UserContentsActivity. A logged-out user falls
                // through to the plain submenu branch.
                if (menuItem.getTitle() != null && menuItem.getTitle().toLowerCase().contains("contenidos") && GigyaUtils.isLogin()) {
                    Intent userContentsIntent = new Intent(context, UserContentsActivity.class);
                    userContentsIntent.putExtra("com.sytenex.androidtv.key_menu_item", menuItem);
                    context.startActivity(userContentsIntent);
                } else if (menuItem.getMenuItems() != null && !menuItem.getMenuItems().isEmpty()) {
                    Intent menuIntent = new Intent(context, SubMenuActivity.class);
                    menuIntent.putExtra("com.sytenex.androidtv.key_menu_item", menuItem);
                    context.startActivity(menuIntent);
                }
                break;
            case "directos":
                Intent directosIntent = new Intent(context, DirectosActivity.class);
                directosIntent.putExtra("com.sytenex.androidtv.key_directos_activity_menu_item", menuItem);
                context.startActivity(directosIntent);
                break;
            case "informacion":
                Intent infoIntent = new Intent(context, InfoActivity.class);
                infoIntent.putExtra("com.sytenex.androidtv.key_menu_item", menuItem);
                context.startActivity(infoIntent);
                break;
            case "iniciarSesion":
                context.startActivity(new Intent(context, LoginActivity.class));
                break;
            case "parrilla":
                context.startActivity(new Intent(context, GuiaTVActivity.class));
                break;
            case "control_parenntal":
                context.startActivity(new Intent(context, ParentalControlActivity.class));
                break;
            case "cerrarsesion":
                // Deregisters the device and logs out off the main thread, then opens a new front
                // page, built logged out.
                Executors.newSingleThreadExecutor().execute(() -> {
                    Calls.tvDeleteDevice();
                    GigyaUtils.logout();
                    // startActivity and finish must run on the main thread, so the network and
                    // logout work finish first and only then post back.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Intent portadaIntent = new Intent(context, PortadaActivity.class);
                        // CLEAR_TASK with NEW_TASK empties the current task, so Back cannot return
                        // to screens built while logged in.
                        portadaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(portadaIntent);
                        context.finish();
                    });
                });
                break;
            // Any unknown tipo is ignored without error.
            default:
                break;
        }
    }

    /**
     * One row with the children whose tipo MenuUtils accepts.
     */
    public static class SubMenuFragment extends BrowseSupportFragment {
        private BaseActivity mContext;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The cast requires the host to be a BaseActivity, because openMenuItem takes one.
            mContext = (BaseActivity) getActivity();
            setHeadersState(HEADERS_DISABLED);
            ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
            // If there is no intent or no entry, the fragment shows an empty adapter and no title.
            MenuItem menuItem = mContext.getIntent() != null ? (MenuItem) mContext.getIntent().getSerializableExtra(KEY_MENU_ITEM) : null;
            if (menuItem != null) {
                setTitle(menuItem.getTitle());
                if (menuItem.getMenuItems() != null) {
                    ArrayObjectAdapter adapter = new ArrayObjectAdapter(new MenuItemPresenter(mContext));
                    for (MenuItem child : menuItem.getMenuItems()) {
                        // Children that MenuUtils rejects are left out. The row is still added,
                        // even if it ends up empty.
                        if (MenuUtils.checkMenuType(mContext, child)) {
                            adapter.add(child);
                        }
                    }
                    // The ListRow has no HeaderItem, and headers are disabled, so the row is drawn
                    // without a title.
                    rowsAdapter.add(new ListRow(adapter));
                }
            }
            setAdapter(rowsAdapter);
            // Only MenuItem cards react to a click. They are routed exactly as the front page
            // routes them, including nested submenus.
            setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof MenuItem) {
                    openMenuItem(mContext, (MenuItem) item);
                }
            });
        }
    }
}
