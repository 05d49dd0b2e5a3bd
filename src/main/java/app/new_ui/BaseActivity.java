/*
 * Hosts a navigation drawer shell for subclasses: onCreate inflates a fixed layout with a toolbar,
 * drawer and content frame, wires an ActionBarDrawerToggle, and routes drawer events to the
 * overridable hooks onMenuOpened, onMenuClosed and onMenuItemSelected. Subclasses must let
 * onCreate run first and then call setupMenu to fill the list and setContentLayout to add their
 * own view, because both use views found in onCreate. A tap on a list row or on the bottom layout
 * toggles the drawer and, 200 ms later, reports a numeric id through the shared handler. The
 * menuItems list is shared by the adapter and the click listener, so a row position maps straight
 * to a DrawerItem.
 */
package app.new_ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import inno.galleryapplocker.R;

import java.io.Serializable;
import java.util.ArrayList;

import app.notify.AppSettings;

public abstract class BaseActivity extends AppCompatActivity
{
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private RelativeLayout bottomLayout;
	private DrawerMenuAdapter menuAdapter;
	private RelativeLayout leftDrawerParent;
	protected SharedPreferences preferences;
	private FrameLayout contentFrame;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Created with the activity on the main thread, so runnables posted here run on the UI thread.
	 */
	protected Handler handler = new Handler();
	/**
	 * Indexed by list position; buildMenuItems refills it in place, so the adapter and
	 * DrawerItemClickListener keep seeing the same list.
	 */
	private ArrayList<DrawerItem> menuItems = new ArrayList<BaseActivity.DrawerItem>();

    /**
     * Ids stay fixed whatever rows are shown: without the upgrade row, the four rows carry ids 1,
     * 2, 4 and 5, so subclasses must switch on the id, not the position.
     */
    private void buildMenuItems(boolean includeUpgradeMenuItem){
        // Clearing first keeps repeated setupMenu calls from duplicating rows.
        menuItems.clear();
        menuItems.add(new DrawerItem(1, getString(R.string.lock_videos), R.drawable.menu_lock_images));
        menuItems.add(new DrawerItem(2, getString(R.string.clear_junk),R.drawable.menu_clean_junk));
        if (includeUpgradeMenuItem)
            menuItems.add(new DrawerItem(3, getString(R.string.upgrade), R.drawable.menu_upgrade));
        menuItems.add(new DrawerItem(4, getString(R.string.help_faq), R.drawable.menu_help));
        menuItems.add(new DrawerItem(5, getString(R.string.about), R.drawable.menu_info));
    }

    /**
     * Called about 200 ms after a tap, with the row's id or with 100 for the bottom layout; empty
     * by default.
     */
    public void onMenuItemSelected(int menuId) {}

	public void onMenuOpened() {}

    public void onMenuClosed() {}

	public void setContentLayout(RelativeLayout mainLayout)
	{
		contentFrame.addView(mainLayout);
	}

    /**
     * Needs onCreate to have run, since drawerList is assigned there; a new adapter is built on
     * each call.
     */
    public void setupMenu(boolean includeUpgradeMenuItem){
        buildMenuItems(includeUpgradeMenuItem);
        menuAdapter = new DrawerMenuAdapter(BaseActivity.this, menuItems);
        drawerList.setAdapter(menuAdapter);
    }
	
	protected void toggleDrawer()
	{
		if (drawerLayout.isDrawerOpen(leftDrawerParent))
			drawerLayout.closeDrawer(leftDrawerParent);
		else
			drawerLayout.openDrawer(leftDrawerParent);
	}
	
	public ActionBarDrawerToggle getDrawerToggle()
	{
		return drawerToggle;
	}

	class DrawerItem implements Serializable
	{
		private int id;
		private String title = "Title 1";
		private int iconRes = 0;

		public DrawerItem(int id, String title, int icon)
		{
			this.id = id;
			this.title = title;
			this.iconRes = icon;
		}
	}

	private class DrawerMenuAdapter extends BaseAdapter
	{
		private class ItemViewHolder
		{
			ImageView icon;
			TextView title;
		}

		public LayoutInflater inflater;
		ArrayList<DrawerItem> items;

		public DrawerMenuAdapter(Context context, ArrayList<DrawerItem> items)
		{
			this.items = items;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports 0; the click listener looks rows up by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ItemViewHolder viewHolder;
			// ListView passes a recycled row when it has one; the holder stored in its tag saves
			// repeating findViewById.
			if (convertView == null)
			{
				viewHolder = new ItemViewHolder();
				convertView = inflater.inflate(R.layout.base_activity_drawer_list_item, null);
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.menuImage);
				viewHolder.title = (TextView) convertView.findViewById(R.id.slidingTitle);
				convertView.setTag(viewHolder);
			}
			else
				viewHolder = (ItemViewHolder) convertView.getTag();
			DrawerItem item = items.get(position);
			// A row with a blank title hides both its icon and its text, which also hides values
			// left over from a recycled row.
			if (!TextUtils.isEmpty(item.title))
			{
				viewHolder.icon.setVisibility(View.VISIBLE);
				viewHolder.title.setVisibility(View.VISIBLE);
				viewHolder.title.setText(item.title);
				viewHolder.icon.setImageResource(item.iconRes);
			}
			else
			{
				viewHolder.icon.setVisibility(View.GONE);
				viewHolder.title.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	class DrawerItemClickListener implements ListView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Position indexes menuItems directly; for example, with the upgrade row absent,
			// position 2 is the help row with id 4.
			final DrawerItem item = menuItems.get(position);
			toggleDrawer();
            // The delay lets the drawer start closing before the subclass reacts; item is final so
            // the runnable can read it.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run(){
                    onMenuItemSelected(item.id);
                }
            }, 200);

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Forwarded so the toggle's indicator follows the new configuration; relies on
		// drawerToggle having been built in onCreate.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Settings are applied before setContentView, so they are in place when the layout is
        // inflated.
        AppSettings.applySettings(this, preferences);
		setContentView(R.layout.base_activity);

		// Registers the toolbar as the action bar that the getSupportActionBar calls below
		// configure.
		setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));

		drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
		leftDrawerParent = (RelativeLayout) this.findViewById(R.id.left_drawer_parent);
		drawerList = (ListView) this.findViewById(R.id.left_drawer);
		bottomLayout = (RelativeLayout) this.findViewById(R.id.bottomLayout);
		contentFrame = (FrameLayout) this.findViewById(R.id.content_frame);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		drawerList.setOnItemClickListener(new DrawerItemClickListener());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.cancel)
		{

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view)
			{
				super.onDrawerClosed(view);
				onMenuClosed();
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView)
			{
				super.onDrawerOpened(drawerView);
				// The title stays "Menu" after the drawer closes unless onMenuClosed changes it.
				getSupportActionBar().setTitle("Menu");
				onMenuOpened();
			}
		};
		// Matches the indicator to the drawer's current state before the toggle starts receiving
		// slide events.
		drawerToggle.syncState();
		drawerLayout.setDrawerListener(drawerToggle);

		bottomLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				toggleDrawer();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run(){
                        // Id 100 lies outside the 1 to 5 range used by drawer rows, so subclasses
                        // can tell a bottom-layout tap from a row tap.
                        onMenuItemSelected(100);
                    }
                }, 200);

			}
		});

	}
}
