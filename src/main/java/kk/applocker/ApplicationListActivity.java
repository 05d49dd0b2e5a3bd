/*
 * Shows launcher apps as a list the user taps to lock or unlock, and saves the set of locked
 * package names through LockedAppsStore. Each onStart runs LoadAppsTask. On a background thread it
 * queries launcher activities, keeps those already selected or matching a listedPackages entry,
 * marks each one locked if the store holds it, and sorts them by name. onPostExecute copies the
 * result into allApps, rebuilds displayedApps with locked apps first and header rows on top, and
 * feeds the adapter. Search text waits 500 ms on a Handler before filtering displayedApps into
 * searchResults, and exitOnPause makes the activity finish when it is left unless an in-app action
 * cleared the flag.
 */
package kk.applocker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import inno.galleryapplocker.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kk.androidutils.InstanceMessageUtils;
import kk.androidutils.StoreUtils;
import app.data.AppUtils;
import app.data.PremiumManager;
import kk.model.AppItem;
import kk.new_services.DetectorService;
import app.new_ui.BaseActivity;
import app.new_ui.InfoActivity;
import app.new_ui.NotificationActivity;
import app.new_ui.RecoveryEmailActivity;
import app.notify.PatternStorage;

public class ApplicationListActivity extends BaseActivity {
	private ListView appListView;
	/**
	 * onCreateOptionsMenu reads this to show or hide every item. onMenuOpened clears it and
	 * onMenuClosed sets it, and each then invalidates the menu so the change takes effect.
	 */
	private boolean showMenuItems = true;
	private PremiumManager purchaseHelper;
	private boolean isPurchased;
	private MenuItem searchItem;
	private MenuItem infoItem;
	/**
	 * True while a non-empty query is active. SearchRunnable checks it when it fires, so a query
	 * cleared during the 500 ms wait restores the full list instead of showing stale results.
	 */
	private boolean isSearching = false;

	private InterstitialAd interstitialAd;
	/**
	 * Both are set only when the interstitial finishes loading. onBackPressed shows the ad once
	 * and clears interstitialReady, so the next back press leaves normally.
	 */
	private boolean interstitialReady, interstitialLoaded;

	/**
	 * allApps holds the name-sorted result of the last load, and displayedApps is rebuilt from it
	 * with header rows. searchResults is reused by every search and holds the same AppItem objects
	 * as displayedApps, not copies.
	 */
	private ArrayList<AppItem> allApps;
	private ArrayList<AppItem> displayedApps;
	private ArrayList<AppItem> searchResults;
	private Handler handler;
	private SearchRunnable searchTask;
	/**
	 * LoadAppsTask uses each entry either as an exact package name or as a lowercase substring of
	 * one.
	 */
	private ArrayList<String> listedPackages;
	private AppListAdapter adapter = null;
	private AdView adView;
	/**
	 * onStart sets this to true. The shown paths that open another screen or app clear it first;
	 * otherwise onPause finishes this activity.
	 */
	public boolean exitOnPause;


	/**
	 * Also applies to the search item added in onCreateOptionsMenu, because that method calls this
	 * only after adding it.
	 */
	private void setMenuItemsVisible(Menu menu, boolean visible) {
		for(int idx = 0; idx < menu.size(); idx++) {
			MenuItem item = menu.getItem(idx);
			item.setVisible(visible);
		}
	}

	/**
	 * Creates the adapter only on the first call; later calls swap the list reference and notify.
	 * The adapter keeps the list it is given, so changes made later to that same list appear after
	 * the next notify.
	 */
	private void updateAdapter(ArrayList<AppItem> items) {
		if (adapter == null && appListView.getAdapter() == null) {
			adapter = new AppListAdapter(this, items);
			appListView.setAdapter(adapter);
		} else {
			adapter.setItems(items);
			adapter.notifyDataSetChanged();
		}
	}


	/**
	 * Clearing first keeps a repeated call from doubling the entries.
	 */
	private void initListedPackages() {
		listedPackages.clear();
		listedPackages.add("com.dropbox.android");
		listedPackages.add("com.google.android.apps.docs");
		listedPackages.add("image");
		listedPackages.add("photo");
		listedPackages.add("video");
		listedPackages.add("movie");
		listedPackages.add("gallery");
		listedPackages.add("player");
		listedPackages.add("audio");
		listedPackages.add("com.android.settings");
	}

	/**
	 * isPurchased comes from comparing a stored string with "Success". If not purchased, the
	 * banner becomes visible only once an ad actually loads.
	 */
	private void initAds() {
		interstitialReady = false;
		isPurchased = AppUtils.loadStoredString(this).equals("Success");

		if (!isPurchased) {
			adView = (AdView) findViewById(R.id.adView);
            if (!isPurchased) {
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adView.setVisibility(View.VISIBLE);
                    }
                });
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }

			purchaseHelper = new PremiumManager(this);
			// On the very first launch isFirstTime is still true here, because showStartupDialogs
			// clears it only after this method returns. So no interstitial is requested on that
			// launch.
			if (preferences.getBoolean("isFirstTime", true) == false) {
				interstitialAd = new InterstitialAd(this);
				interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitialAd.loadAd(adRequest);
				interstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						// interstitialReady gates the back-press interception, and
						// interstitialLoaded guards the show call itself.
						if (interstitialAd.isLoaded()) {
							interstitialReady = true;
							interstitialLoaded = true;
						}
					}
				});
			}
		}
	}

	/**
	 * Runs the rating counter, opens the recovery-email screen after 500 ms when no recovery mail
	 * is stored, and on first run offers pattern setup when no pattern is saved. Writing
	 * isFirstTime as false at the end makes the first-run branch happen once.
	 */
	private void showStartupDialogs() {
		checkRatingPrompt();

		if (preferences.contains("recovery_mail") == false) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// Cleared inside the runnable, right before the screen starts, so the
					// resulting onPause does not finish this activity.
					exitOnPause = false;
					Intent intent = new Intent(ApplicationListActivity.this,
							RecoveryEmailActivity.class);
					startActivity(intent);
				}
			}, 500);
		}

		if (preferences.getBoolean("isFirstTime", true)) {
			if (PatternStorage.loadPattern(this) == null) {
				InstanceMessageUtils.showMessage(this,
						getString(R.string.message),
						getString(R.string.use_patternlock),
						getString(R.string.yes),
						getString(R.string.not_now),
						new InstanceMessageUtils.OkClickListener() {
							@Override
							public void onClick() {
								exitOnPause = false;
								Intent intent = new Intent(ApplicationListActivity.this,
										PatternChangesActivity.class);
								startActivityForResult(intent, 0);
							}
						});
			}

			preferences.edit().putBoolean("isFirstTime", false).commit();
		}
	}

	/**
	 * Counts launches in "value", starting from 1, until "status" becomes true. Example: the first
	 * four calls store 2, 3, 4, 5; the fifth sees 5 and shows the dialog without incrementing.
	 * "Not now" resets the count to 1, so the prompt returns on the fifth launch after that.
	 * Dismissing without a button leaves 5, so it shows again next launch.
	 */
	private void checkRatingPrompt() {
		if (preferences.getBoolean("status", false) == false) {
			int launchCount = preferences.getInt("value", 1);

			if (launchCount == 5) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.rating_string));
				builder.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								exitOnPause = false;
								StoreUtils.rateToStore(ApplicationListActivity.this);
								preferences.edit().putBoolean("status", true).commit();
							}
						});
				builder.setNegativeButton(getString(R.string.not_now),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								preferences.edit().putInt("value", 1).commit();
							}
						});
				builder.show();
			} else {
				launchCount++;
				preferences.edit().putInt("value", launchCount).commit();
			}
		}
	}
	
	/**
	 * Uses request code 0. The result comes back through onActivityResult, where result code 1234
	 * finishes this activity too.
	 */
	private void openLockerSettings() {
		exitOnPause = false;
		Intent settingsIntent = new Intent(ApplicationListActivity.this,
				AppLockerPreferenceActivity.class);
		startActivityForResult(settingsIntent, 0);
	}

	/**
	 * Only if the package installer is installed, this puts these rows at the top of displayedApps
	 * in order: the "Important" header, the installer row, the settings app if present, then the
	 * "Apps" header before the rest. If the lookup throws, the list keeps no headers.
	 */
	private void addSpecialEntries() {
		boolean lockPackageInstaller = false;
		String[] lockedPackages = LockedAppsStore.getInstance(this).getLockedPackages();

		// The installer row is not built by LoadAppsTask, so its lock state is read straight from
		// the store.
		for (String pkg : lockedPackages) {
			if ("com.android.packageinstaller".equals(pkg)) {
				lockPackageInstaller = true;
				break;
			}
		}

		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo("com.android.packageinstaller", 0);
			AppItem item = new AppItem();
			item.setSystemApp(true);
			item.setLocked(lockPackageInstaller);
			item.setName("App install/uninstall");
			item.setActivityName(info.name);
			item.setPackageName(info.packageName);

			// find settings entry
			AppItem settingsItem = null;
			Iterator<AppItem> iter = displayedApps.iterator();

			while (iter.hasNext()) {
				AppItem curr = iter.next();

				if (curr.getPackageName().equalsIgnoreCase("com.android.settings")) {
					settingsItem = curr;
					break;
				}
			}

			// Each add(0, ...) pushes earlier inserts down, so the rows are added in reverse of
			// their final order. Example: after all four inserts the list reads [Important,
			// installer, settings, Apps, ...].
			AppItem apps = new AppItem();
			apps.setHeader("Apps");
			displayedApps.add(0, apps);
			if (settingsItem != null) {
				// Removed before re-adding so the settings app appears once, not twice.
				displayedApps.remove(settingsItem);
				displayedApps.add(0, settingsItem);
			}

			displayedApps.add(0, item);
			AppItem importantHeader=new AppItem();
			importantHeader.setHeader("Important");
			displayedApps.add(0,importantHeader);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * allApps is already sorted by name and Collections.sort is stable, so within the locked and
	 * unlocked groups apps stay alphabetical. The list is cleared first, so header rows from a
	 * previous build are dropped before new ones are added.
	 */
	private void rebuildAppList() {
		displayedApps.clear();

		for (AppItem item : allApps) {
			displayedApps.add(item);
		}

		Collections.sort(displayedApps, new LockedFirstComparator());
		addSpecialEntries();
	}

	/**
	 * Creates the purchase helper lazily here, because initAds skips it when a purchase was
	 * recorded.
	 */
	private void startPurchase() {
		if (!isPurchased) {
			if (purchaseHelper == null) {
				purchaseHelper = new PremiumManager(this);
			}

			purchaseHelper.launchPurchase();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(getString(R.string.message));
			builder.setMessage(getString(R.string.you_have_already_purchased));
			builder.setNeutralButton(getString(R.string.Ok), null);
			builder.create().show();
		}
	}

	@Override
	public void onMenuOpened() {
		showMenuItems = false;
		invalidateOptionsMenu();
	}

	@Override
	public void onMenuItemSelected(int menuItemId) {
		switch (menuItemId) {
		case 1:
			exitOnPause = false;
			StoreUtils.openOtherApp(this, "com.example.imagelocker");
			break;
		case 2:
			exitOnPause = false;
			StoreUtils.openOtherApp(this, "com.example.cheetah_cleaner");
			break;
		case 3:
			exitOnPause = false;
			startPurchase();
			break;
		case 4:
			exitOnPause = false;
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.applocker-help.example/faq.php")));
			break;
		case 5:
			exitOnPause = false;
			Intent intent = new Intent(this, InfoActivity.class);
			startActivity(intent);
			break;
		case 100:
			openLockerSettings();
			break;
		default:
			break;
		}
	}

	/**
	 * Non-empty text cancels the pending search and schedules a new one 500 ms later, so fast
	 * typing runs only the last query. Example: "cam" typed in three quick keystrokes posts three
	 * runnables, but only the one for "cam" runs. Empty text restores the full list at once.
	 */
	public void filterApps(String searchWords) {
		if (! TextUtils.isEmpty(searchWords)) {
			isSearching = true;

			if (searchTask != null) {
				handler.removeCallbacks(searchTask);
			}

			searchTask = new SearchRunnable(searchWords);
			handler.postDelayed(searchTask, 500);
		} else {
			isSearching = false;
			rebuildAppList();
			updateAdapter(displayedApps);
		}
	}

	/**
	 * Rebuilds the whole locked set from displayedApps and replaces what the store held. Search
	 * never edits displayedApps and shares its item objects, so taps made while filtered are still
	 * saved, including locks on apps hidden by the filter.
	 */
	public void saveLockedApps(boolean lockSystemApps) {
		ArrayList<String> tempList = new ArrayList<String>();

		for (AppItem item : displayedApps) {
			if (item.isLocked()) {
				tempList.add(item.getPackageName());
			}
		}

		// Used on first run from onCreate, when displayedApps is still empty, so the store then
		// holds just these two packages.
		if (lockSystemApps) {
			tempList.add("com.android.packageinstaller");
			tempList.add("com.android.settings");
		}

		LockedAppsStore store = LockedAppsStore.getInstance(this);
		store.setLockedPackages(tempList.toArray(new String[0]));
	}

	@Override
	public void onMenuClosed() {
		showMenuItems = true;
		invalidateOptionsMenu();
		getSupportActionBar().setTitle(getString(R.string.app_name));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (purchaseHelper == null || purchaseHelper == null
				|| !purchaseHelper.handleActivityResult(requestCode, resultCode, data)) {
			// Only results the purchase helper did not handle reach the base class and the 1234
			// check.
			super.onActivityResult(requestCode, resultCode, data);
			
			// A started screen that returns result code 1234 closes this list as well.
			if(resultCode==1234)
		    {
		        finish();
		    }
		} else {
			AppUtils.logDebug("TAG", "@@@@@@@@@@ onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * After an interstitial loads, the first back press shows it instead of leaving. It clears
	 * exitOnPause so the ad's window does not finish the activity, and resets interstitialReady so
	 * the following press leaves.
	 */
	@Override
	public void onBackPressed() {
		if (interstitialReady) {
			exitOnPause = false;

			if (interstitialLoaded) {
				interstitialAd.show();
				// Records which ad source was last shown, under the key "last_loaded_ad".
				preferences.edit().putString("last_loaded_ad", "google").commit();
			}

			interstitialReady = false;
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These lists must exist before saveLockedApps runs below and before onStart starts the
		// load.
		allApps = new ArrayList<AppItem>();
		displayedApps = new ArrayList<AppItem>();

		handler = new Handler();
		searchResults = new ArrayList<AppItem>();
		listedPackages = new ArrayList<String>();

		RelativeLayout mainLayout = (RelativeLayout) View.inflate(this, R.layout.application_list_activity, null);
		setContentLayout(mainLayout);

		appListView = (ListView) mainLayout.findViewById(R.id.gridView);
		appListView.setOnItemClickListener(new ItemClickListener());
		setTitle(getString(R.string.app_name));

		if (preferences.getBoolean("isFirstTime", true)) {
			// Seeds the store with the two system entries before showStartupDialogs clears
			// isFirstTime.
			saveLockedApps(true);
		}

		// Must run before onStart starts LoadAppsTask, which reads listedPackages.
		initListedPackages();
		// Sets isPurchased, which setupMenu reads on the next line.
		initAds();
		setupMenu(!isPurchased);
		showStartupDialogs();

		// Called on every create. startService on a service that is already running only delivers
		// another start request.
		startService(new Intent(this, DetectorService.class));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.application_list_activity_menu, menu);

		// Built with the action bar's themed context so the search view matches the bar's styling.
		final SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint("");

		// Id 0 with order 1. This item is added in code, not from the inflated menu resource.
		searchItem = menu.add(0, 0, 1, "Search");
		searchItem = MenuItemCompat.setActionView(searchItem, searchView);
		searchItem.setIcon(R.drawable.search);
		MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean focused) {
				// Losing focus ends the search and restores the full list through the empty-text
				// path of filterApps.
				if (!focused) {
					isSearching = false;
					filterApps("");
				}
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String searchString) {
				filterApps(searchString);
				// Returning false leaves the SearchView's default handling in place.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String searchString) {
				// Filtering already happened on each text change, so submit only hides the
				// keyboard and shows the progress spinner for one second.
				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				setSupportProgressBarIndeterminateVisibility(true);

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						setSupportProgressBarIndeterminateVisibility(false);
					}
				}, 1000);

				return false;
			}
		});

		infoItem = menu.findItem(R.id.action_info);
		setMenuItemsVisible(menu, showMenuItems);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the first chance at the item. This method then returns true for
		// every item, handled or not.
		if (getDrawerToggle().onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {
		case R.id.action_share_us:
			exitOnPause = false;
			StoreUtils.shareThisAppLink(this, getString(R.string.share_app_msg));
			break;

		case R.id.action_rate_us:
			exitOnPause = false;
			StoreUtils.rateToStore(this);
			// Setting status here also stops the launch-count rating prompt in checkRatingPrompt.
			preferences.edit().putBoolean("status", true).commit();
			break;

		case R.id.action_like_us:
			exitOnPause = false;
			StoreUtils.facebookLikeUs(this, "https://www.facebook.com/SampleStudioPage");
			break;

		case R.id.action_upgrade:
			exitOnPause = false;
			startPurchase();
			break;

		case R.id.action_info:
			exitOnPause = false;
			Intent notificationIntent = new Intent(this, NotificationActivity.class);
			startActivityForResult(notificationIntent, 0);
			break;

		case R.id.action_settings:
			openLockerSettings();
			break;
		default:
			super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Leaving through any path that did not clear the flag finishes the activity.
		if (exitOnPause) {
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-armed on every start, and the list is reloaded each time, so returning from a child
		// screen refreshes names and lock states.
		exitOnPause = true;
		new LoadAppsTask().execute();
	}

	private class AppListAdapter extends BaseAdapter {
		private ArrayList<AppItem> items;
		private LayoutInflater inflater;

		public AppListAdapter(Context context, ArrayList<AppItem> items) {
			this.items = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setItems(ArrayList<AppItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int index) {
			return items.get(index);
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}

		@Override
		public View getView(int index, View currentView, ViewGroup parent) {
			// Recycled rows may carry another row type's state, so each branch below sets the
			// visibility of all three sections.
			ViewHolder holder = null;

			if (currentView == null) {
				holder = new ViewHolder();
				currentView = inflater.inflate(R.layout.application_list_activity_item, null);
				holder.headerLayout = (RelativeLayout) currentView.findViewById(R.id.headerTitle);
				holder.headerText = (TextView) currentView.findViewById(R.id.header_title_txt);
				holder.contentLayout = (RelativeLayout) currentView.findViewById(R.id.listContent);
				holder.iconImage = (ImageView) currentView.findViewById(R.id.icon_img);
				holder.lockImage = (ImageView) currentView.findViewById(R.id.lock_img);
				holder.titleText = (TextView) currentView.findViewById(R.id.title_txt);
				holder.systemAppText = (TextView) currentView.findViewById(R.id.system_app_txt);

				holder.adLayout = (RelativeLayout) currentView.findViewById(R.id.adContainer);
				holder.adIconImage = (ImageView) currentView.findViewById(R.id.ad_icon_img);
				holder.adChoiceImage = (ImageView) currentView.findViewById(R.id.ad_choice_img);
				holder.adTitleText = (TextView) currentView.findViewById(R.id.ad_title_txt);
				holder.adSubtitleText = (TextView) currentView.findViewById(R.id.ad_subtitle_txt);
				holder.adBodyText = (TextView) currentView.findViewById(R.id.ad_body_txt);

				currentView.setTag(holder);
			} else {
				holder = (ViewHolder) currentView.getTag();
			}

			AppItem item = items.get(index);
			
			// Ad rows only toggle layouts here; the ad views' contents are not set in this method.
			if (item.isAd()) {
				holder.headerLayout.setVisibility(View.GONE);
				holder.contentLayout.setVisibility(View.GONE);
				holder.adLayout.setVisibility(View.VISIBLE);
			}
			else if (TextUtils.isEmpty(item.getHeader())) {
				holder.headerLayout.setVisibility(View.GONE);
				holder.contentLayout.setVisibility(View.VISIBLE);
				holder.adLayout.setVisibility(View.GONE);

				// Loads the icon by package name through the shared Picasso instance, showing one
				// placeholder while loading and another on error.
				UILApplication.picasso
						.load("app-icon:" + item.getPackageName())
						.placeholder(R.drawable.loading_placeholder)
						.error(R.drawable.server_placeholder)
						.into(holder.iconImage);

				holder.titleText.setText(item.getName());
				// The selected state lets a title set to marquee ellipsizing scroll.
				holder.titleText.setSelected(true);
				if (item.isSystemApp()) {
					holder.systemAppText.setText(getString(R.string.system_app));
				} else {
					holder.systemAppText.setText(getString(R.string.user_app));
				}

				if (item.isLocked()) {
					holder.lockImage.setImageResource(R.drawable.locked);
				} else {
					holder.lockImage.setImageResource(R.drawable.unlocked);
				}
			} else {
				holder.headerLayout.setVisibility(View.VISIBLE);
				holder.contentLayout.setVisibility(View.GONE);
				holder.adLayout.setVisibility(View.GONE);
				holder.headerText.setText(item.getHeader());
			}

			return currentView;
		}

		/**
		 * Lookups done once per inflated row and kept in the view's tag, so rebinding skips
		 * findViewById.
		 */
		private class ViewHolder {
			public RelativeLayout headerLayout;
			public TextView headerText;
			public RelativeLayout contentLayout;
			public ImageView iconImage, lockImage;
			public TextView titleText, systemAppText;

			public RelativeLayout adLayout;
			public ImageView adIconImage;
			public ImageView adChoiceImage;
			public TextView adTitleText;
			public TextView adSubtitleText;
			public TextView adBodyText;
		}
	}

	/**
	 * Locked items come before unlocked ones, and equal items compare as 0.
	 */
	private class LockedFirstComparator implements Comparator<AppItem> {

		@Override
		public int compare(AppItem item1, AppItem item2) {
			boolean locked1 = item1.isLocked();
			boolean locked2 = item2.isLocked();

			if (locked1 && ! locked2) {
				return -1;
			} else if (! locked1 && locked2) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	private class NameComparator implements Comparator<AppItem> {

		@Override
		public int compare(AppItem item1, AppItem item2) {
			String name1 = item1.getName();
			String name2 = item2.getName();
			return name1.compareToIgnoreCase(name2);
		}
	}

	/**
	 * onStart makes a new task each time, so loadedApps starts empty on every load.
	 */
	private class LoadAppsTask extends AsyncTask<Integer, Integer, Integer> {
		ProgressDialog progressDialog;
		private ArrayList<AppItem> loadedApps = new ArrayList<AppItem>();

		private boolean isSystemApp(ApplicationInfo appInfo) {
			return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
		}

		/**
		 * Returns true only when the package name contains none of the listedPackages entries,
		 * and the caller negates it: "com.foo.gallery" contains "gallery", gives false, and is
		 * listed.
		 */
		private boolean isUnlistedPackage(String pkgName) {
			// An exact match with an entry returns false directly. Otherwise a single substring
			// hit is enough, and because only pkgName is lowercased, entries must be lowercase to
			// match.
			if (! listedPackages.contains(pkgName)) {
				for (String txt : listedPackages) {
					if (pkgName.toLowerCase().contains(txt)) {
						return false;
					}
				}

				return true;
			} else {
				return false;
			}
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			AppUtils.logDebug("TAG", "@@@@@@@@@@ doInBackground");
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PackageManager pm = getApplicationContext().getPackageManager();
			List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
			LockedAppsStore store = LockedAppsStore.getInstance(ApplicationListActivity.this);
			String[] lockedPackages = store.getLockedPackages();
			// Both values are strings of package names joined by ';', and membership is tested
			// with String.contains.
			String selectedApps = preferences.getString("SelectedMsgApps", "");
			String removedApps = preferences.getString("RemovedMsgApps", "");
			boolean isLocked;
			int lockedCount = lockedPackages.length;
			PackageManager packageManager = getPackageManager();
			int appCount = apps.size();

			for (int i = 0; i < appCount; i++) {
				ResolveInfo resolveInfo = apps.get(i);

				// Removed apps are skipped before any other check, even if they are also selected.
				if (removedApps.contains(resolveInfo.activityInfo.packageName)) {
					continue;
				}

				if (selectedApps.contains(resolveInfo.activityInfo.packageName) || (!isUnlistedPackage(resolveInfo.activityInfo.packageName))) {
					isLocked = false;

					// Linear scan over the stored locked names. A package absent from the store
					// stays unlocked.
					for (int j = 0; j < lockedCount; j++) {
						if (resolveInfo.activityInfo.packageName.equals(lockedPackages[j])) {
							isLocked = true;
							break;
						}
					}

					AppItem item = new AppItem();
					item.setLocked(isLocked);
					item.setName(resolveInfo.activityInfo.loadLabel(packageManager).toString());
					item.setActivityName(resolveInfo.activityInfo.name);
					item.setPackageName(resolveInfo.activityInfo.packageName);

					try {
						// If the lookup fails, systemApp keeps the default AppItem gives it.
						ApplicationInfo appInfo = packageManager.getApplicationInfo(resolveInfo.activityInfo.packageName, 0);
						item.setSystemApp(isSystemApp(appInfo));
					} catch (PackageManager.NameNotFoundException e) {
						// Ignore
					}

					loadedApps.add(item);
				}
			}

			// Every listed package is appended as ";pkg", so once listed an app passes the filter
			// on later loads even if listedPackages changes.
			for (AppItem appItem : loadedApps) {
				if (! selectedApps.contains(appItem.getPackageName())) {
					selectedApps += ";" + appItem.getPackageName();
				}
			}

			// Saved before sorting, and commit writes synchronously on this background thread.
			preferences.edit().putString("SelectedMsgApps", selectedApps).commit();
			Collections.sort(loadedApps, new NameComparator());
			return 0;
		}

		/** The shown lists change only here, on the UI thread that reads them. */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Replaces the reference rather than copying, and the next rebuild derives
			// displayedApps from it.
			allApps = loadedApps;
			rebuildAppList();
			updateAdapter(displayedApps);

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown on the UI thread before loading starts, and dismissed in onPostExecute once
			// the list is bound.
			progressDialog = ProgressDialog.show(ApplicationListActivity.this, "", getString(R.string.loading));
		}
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// When the permission check fails, the tap changes no lock and only clears
			// exitOnPause.
			if (DetectorService.checkPermission(ApplicationListActivity.this) == false) {
				exitOnPause = false;
			} else {
				AppItem item = (AppItem) adapter.getItem(position);
				// Section headers name no app, so there is nothing to lock.
				if (!TextUtils.isEmpty(item.getHeader()))
					return;
				// Updates the tapped row's icon directly instead of notifying the adapter, so the
				// list is not rebound after each toggle.
				ImageView lockImage = (ImageView) view.findViewById(R.id.lock_img);

				if (item.isLocked()) {
					item.setLocked(false);
					lockImage.setImageResource(R.drawable.unlocked);
					Toast.makeText(ApplicationListActivity.this,
							String.format(getString(R.string.app_unlocked), item.getName()), Toast.LENGTH_SHORT).show();
				} else {
					item.setLocked(true);
					lockImage.setImageResource(R.drawable.locked);
					Toast.makeText(ApplicationListActivity.this,
							String.format(getString(R.string.app_locked), item.getName()), Toast.LENGTH_SHORT).show();
				}

				// Saves the full set after every single toggle. The new order only shows when the
				// list is next rebuilt.
				saveLockedApps(false);
			}
		}
	}

	private class SearchRunnable implements Runnable {
		private String searchWords;

		public SearchRunnable(String searchWords) {
			this.searchWords = searchWords;
		}

		@Override
		public void run() {
			// Runs on the main thread through the Handler, so it can safely read displayedApps and
			// reset the shared results list.
			searchResults.clear();
			searchWords = searchWords.toLowerCase();

			for (AppItem item : displayedApps) {
				// Matches by lowercase substring of the app name. Example: "cam" matches "Camera"
				// and "Webcam".
				if (item.getName().toLowerCase().contains(searchWords)) {
					searchResults.add(item);
				}
			}

			// If the query was cleared during the wait, this restores the full list instead of
			// showing the filtered one.
			if (isSearching) {
				updateAdapter(searchResults);
			} else {
				rebuildAppList();
				updateAdapter(displayedApps);
			}
		}
	}
}
