/*
 * Wires an activity's two-sided drawer layout. The left list is a fixed main menu, built from
 * resource arrays, that starts other screens; right-list clicks and drawer events go to
 * overridable hooks. The constructor looks up the layout and both lists by id, so the activity's
 * content view must already contain them. An ActionBarDrawerToggle listens to the layout and
 * forwards settle and slide events with a flag that is true for the left drawer. The default
 * onDrawerClosed and onDrawerOpened then close or open that same drawer.
 */
package com.synolio.ezFileManager.view.abstracts;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synolio.ezFileManager.ConfigActivity;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.ServiceManager;
import com.synolio.ezFileManager.explorer.view.FileActivity;
import com.synolio.ezFileManager.ftp.view.FtpActivity;
import com.synolio.ezFileManager.view.DualDrawerLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsSlideMenu {
    protected final String tag = getClass().getSimpleName();
    protected DualDrawerLayout mDrawerLayout;
    protected ListView mLeftDrawerView;
    protected ListView mRightDrawerView;
    private ActionBarDrawerToggle mDrawerToggle;
    protected AbsActivity activity;

    private MainSlideAdapter mainSlideAdapter;
    private ArrayList<MainSlideMenu> mainSlideList;


    public AbsSlideMenu(AbsActivity activity) {
        this.activity = activity;
        mDrawerLayout = (DualDrawerLayout) activity.findViewById(R.id.drawer_layout);

        //왼쪽 메뉴
        mLeftDrawerView = (ListView) activity.findViewById(R.id.left_drawer);
        //오른쪽 메뉴
        mRightDrawerView = (ListView) activity.findViewById(R.id.right_drawer);

        //왼쪽 메뉴 터치
        mLeftDrawerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Click positions are tied to the order of the slide_menu_main array, so reordering
            // the array needs matching cases here; any other position only closes the drawers.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                switch (position) {
                    case 0:
                        Intent intent = new Intent(activity, FileActivity.class);
                        activity.startActivity(intent);
                        break;

                    case 1:
                        Intent add = new Intent(activity, FtpActivity.class);
                        activity.startActivity(add);
                        break;


                    case 2:
                        Intent ac = new Intent(activity, ConfigActivity.class);
                        activity.startActivity(ac);
                        break;

                    case 3:
                        // 홈으로
                        Intent home = new Intent();
                        /** 홈 액티비티 시작 **/
                        home.setAction(Intent.ACTION_MAIN);
                        // ACTION_MAIN with CATEGORY_HOME brings up the launcher; the current
                        // activity is not finished here.
                        home.addCategory(Intent.CATEGORY_HOME);
                        activity.startActivity(home);
                        /** 종료 인텐트 발송 **/
                        Intent mIntent = new Intent("final_exit_betorrent");
                        activity.sendBroadcast(mIntent);
                        ServiceManager.getInstance().stopManager();

                        break;

                    default:
                        break;
                }

                // Runs for every position, including unhandled ones; the Handler binds to the UI
                // thread's looper because click callbacks run there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDrawerLayout.closeDrawers();
                    }
                }, 100);
            }
        });

        //오른쪽 메뉴 텝
        mRightDrawerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Right-list clicks reach the onItemClick hook with left set to false; the left
                // list never calls that hook.
                AbsSlideMenu.this.onItemClick(false, parent, view, position, id);
            }
        });

        // The icon and the two strings are the toggle's indicator and its accessibility
        // descriptions for the open and closed states.
        mDrawerToggle = new ActionBarDrawerToggle(
                activity,                  /* host Activity */
                mDrawerLayout,                     /* DrawerLayout object */
                R.drawable.ic_drawer,        /* nav drawer icon to replace 'Up' caret */
                R.string.drawer_open,                 /* "open drawer" description */
                R.string.drawer_close) {                /* "close drawer" description */

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // View equals is identity, so the flag is true only for the left ListView.
                AbsSlideMenu.this.onDrawerClosed(drawerView.equals(mLeftDrawerView));
                Log.v(tag, ">>>>>>>>> close " + mDrawerLayout.isShown());
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                AbsSlideMenu.this.onDrawerOpened(drawerView.equals(mLeftDrawerView));
                Log.v(tag, ">>>>>>>>> open " + mDrawerLayout.isShown());
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                AbsSlideMenu.this.onDrawerSlide(drawerView.equals(mLeftDrawerView), slideOffset);

            }
        };

        // The toggle becomes the layout's single drawer listener and drives every hook below;
        // syncState aligns its indicator with the drawers' current state.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();


        //왼쪽 메뉴 목록 구성
        String[] names = activity.getResources().getStringArray(R.array.slide_menu_main);
        // icon is indexed in step with names, so it needs at least as many entries; each entry is
        // a drawable name, and getIdentifier returns 0 for a name that has no drawable.
        String[] icon = activity.getResources().getStringArray(R.array.slide_menu_main_icon);
        int cnt = 0, resID;
        mainSlideList = new ArrayList<AbsSlideMenu.MainSlideMenu>();

        for (String tmp : names) {
            resID = activity.getResources().getIdentifier(icon[cnt], "drawable", activity.getPackageName());
            MainSlideMenu item = new MainSlideMenu();
            item.title = tmp;
            item.resource = resID;
            mainSlideList.add(item);
            cnt++;
        }

        // Uses the swappable AbsDynamicAdapter base; calling setLeftAdapter later replaces this
        // main menu.
        mainSlideAdapter = new MainSlideAdapter(activity, mainSlideList);
        setLeftAdapter(mainSlideAdapter);
    }

    /**
     * Detaches the right list from the layout, but the field still points to it, so isDrawerOpen
     * and the right-side hooks keep referring to that view.
     */
    public void removeRightMenu() {
        mDrawerLayout.removeView(mRightDrawerView);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mLeftDrawerView) || mDrawerLayout.isDrawerOpen(mRightDrawerView);
    }

    public void setLeftAdapter(AbsDynamicAdapter adapter) {
        mLeftDrawerView.setAdapter(adapter);
    }

    public void setRightAdapter(AbsBaseAdapter adapter) {
        mRightDrawerView.setAdapter(adapter);
    }

    /**
     * Called by the toggle after a drawer settles closed, so by default it asks the layout to
     * close the drawer that just closed; subclasses override it to react.
     */
    public void onDrawerClosed(boolean left) {
        if (left) {
            mDrawerLayout.closeDrawer(mLeftDrawerView);
        } else {
            mDrawerLayout.closeDrawer(mRightDrawerView);
        }
    }

    /**
     * Called by the toggle after a drawer settles open; the default asks the layout to open that
     * same side.
     */
    public void onDrawerOpened(boolean left) {
        if (left) {
            mDrawerLayout.openDrawer(mLeftDrawerView);
        } else {
            mDrawerLayout.openDrawer(mRightDrawerView);
        }
    }

    /**
     * Empty hook fed by the toggle's slide events; the offset runs from 0 when closed to 1 when
     * fully open.
     */
    public void onDrawerSlide(boolean left, float slideOffset) {

    }

    /**
     * Empty hook; only right-list clicks reach it, so left is always false.
     */
    public void onItemClick(boolean left, AdapterView parent, View view, int position, long id) {

    }

    /**
     * Row data for the left menu: display text and a drawable id. The enclosing classes read the
     * private fields directly, which Java allows for nested classes.
     */
    public class MainSlideMenu {
        private String title;
        private int resource;
    }


    public class MainSlideAdapter extends AbsDynamicAdapter<MainSlideMenu> {

        public MainSlideAdapter(Context context, List<MainSlideMenu> objects) {
            super(context, objects);
        }

        /**
         * Inflates with the parent so the row gets the right layout params, but does not attach
         * it, because the list adds the row itself.
         */
        public View getConvertView(ViewGroup parent) {
            View view = inlfater.inflate(R.layout.list_acbar_main_item, parent, false);
            return view;
        }


        /**
         * Called for new and recycled rows alike, so the text and the image are both set on every
         * call.
         */
        public void setItem(View convertView, int position, MainSlideMenu item) {
            TextView tv = (TextView) convertView.findViewById(R.id.tv);
            tv.setText(item.title);

            ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
            iv.setImageResource(item.resource);
        }
    }

}
