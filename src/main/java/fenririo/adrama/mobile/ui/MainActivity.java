/*
 * Runs the main mobile screen. A navigation drawer swaps list fragments in and out of one content
 * frame. A category submenu is built from the distinct categories that the video content provider
 * returns. Cast button and overlay handling runs only when the external-player flag is off.
 * onCreate reads the remote flags, picks a layout, builds the drawer and starts the category
 * loader. The shared fragmentTransaction field is begun by onNavigationItemSelected, may gain an
 * attach from selectCategory, and is then committed by onNavigationItemSelected.
 */
package fenririo.adrama.mobile.ui;

import fenririo.adrama.R;
import fenririo.adrama.data.FetchVideoService;
import fenririo.adrama.data.VideoContract;
import fenririo.adrama.mobile.fragment.AlphabetFragment;
import fenririo.adrama.mobile.fragment.FavoriteFragment;
import fenririo.adrama.mobile.fragment.OfflineFragment;
import fenririo.adrama.mobile.fragment.WatchNowFragment;
import fenririo.adrama.mobile.fragment.YearsFragment;
import fenririo.adrama.service.RemoteConfig;
import fenririo.adrama.util.AppUtils;
import fenririo.adrama.util.LocaleHelper;
import fenririo.adrama.util.UpdateHelper;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

public class MainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Created in setupDrawer and refilled by onLoadFinished on every load, so it must exist before
	 * the loader is started.
	 */
	private SubMenu itemCategory;
	
	/**
	 * Replaced at each drawer selection; selectCategory adds to whatever transaction is current
	 * here.
	 */
	private FragmentTransaction fragmentTransaction;
	
	/**
	 * When true, the offline drawer item is shown and every Cast step is skipped.
	 */
	private boolean playerExtEnabled;
	
	private CastContext castContext;
	private CastStateListener castStateListener;
	private IntroductoryOverlay introOverlay;
	private MenuItem castMenuItem;
	/**
	 * Chooses between the cast and no-cast layouts and guards each Cast helper below.
	 */
	private boolean castAvailable;
	
	/**
	 * Starts at 0, so the first back press always fails the 4000 ms window and only shows the
	 * toast.
	 */
	private long lastBackPressTime;
	
	private DrawerLayout drawerLayout;
	
	private void setupDrawer() {
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		drawerLayout = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
			R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		
		drawerLayout.addDrawerListener(drawerToggle);
		drawerToggle.syncState();
		
		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		
		// Marks the first drawer entry as checked, matching the WatchNowFragment that this method
		// shows last.
		navigationView.getMenu().getItem(0).setChecked(true);
		navigationView.getMenu().findItem(R.id.nav_offline).setVisible(playerExtEnabled);
		
		// Added at runtime below the inflated items; it stays empty until onLoadFinished fills it.
		itemCategory = navigationView.getMenu().addSubMenu(
			this.getString(R.string.category));
		
		// Loader id 1 is the id that onLoadFinished checks; itemCategory is assigned just above
		// because the callback writes into it.
		LoaderManager.getInstance(this).initLoader(1, null, this);
		
		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_frame, new WatchNowFragment());
		fragmentTransaction.commit();
	}
	
	private void initCast() {
		try {
			if (castAvailable) {
				// Any exception here is caught and ignored, which leaves castContext null; the
				// register and unregister helpers catch the same way.
				castStateListener = newState -> onCastStateChanged(newState);
				castContext = CastContext.getSharedInstance(this);
			}
		} catch (Exception e) {
		}
	}
	
	private void setupCastButton(Menu menu) {
		try {
			if (castAvailable) {
				// castMenuItem stays null when this is skipped, and refreshCastOverlay checks for
				// that before showing anything.
				castMenuItem = CastButtonFactory.setUpMediaRouteButton(
					getApplicationContext(), menu, R.id.media_route_menu_item);
			}
		} catch (Exception e) {
		}
	}
	
	private void registerCastListener() {
		try {
			if (castAvailable) {
				castContext.addCastStateListener(castStateListener);
			}
		} catch (Exception e) {
		}
	}
	
	private void unregisterCastListener() {
		try {
			if (castAvailable) {
				castContext.removeCastStateListener(castStateListener);
			}
		} catch (Exception e) {
		}
	}
	
	private void onOverlayDismissed() {
		introOverlay = null;
	}
	
	/**
	 * Removes any overlay still showing, then posts showCastOverlay to this thread's looper so it
	 * runs after the current message, but only when the cast button is visible.
	 */
	private void refreshCastOverlay() {
		if (introOverlay != null) {
			introOverlay.remove();
		}
		if (castMenuItem != null && castMenuItem.isVisible()) {
			new Handler().post(() -> showCastOverlay());
		}
	}
	
	private void showCastOverlay() {
		// setSingleTime lets the Cast framework show this introduction once; the dismiss listener
		// clears introOverlay so the next refresh does not call remove on a stale overlay.
		introOverlay = new IntroductoryOverlay.Builder(this, castMenuItem)
			.setTitleText("Introducing Cast")
			.setOverlayColor(R.color.primary)
			.setSingleTime()
			.setOnOverlayDismissedListener(() -> onOverlayDismissed())
			.build();
		introOverlay.show();
	}
	
	private void onCastStateChanged(int newState) {
		// Every state other than NO_DEVICES_AVAILABLE triggers a refresh, for example
		// NOT_CONNECTED or CONNECTED.
		if (newState != CastState.NO_DEVICES_AVAILABLE) {
			refreshCastOverlay();
		}
	}
	
	private void openFaq() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
			Uri.parse(RemoteConfig.getWebsiteLink() + "/faq"));
		// Checking resolveActivity first avoids ActivityNotFoundException when no app can open the
		// link; a toast is shown instead.
		if (browserIntent.resolveActivity(getPackageManager()) != null) {
			startActivity(browserIntent);
		} else {
			Toast.makeText(this, getString(R.string.no_browser_message), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void shareLink() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		shareIntent.putExtra(Intent.EXTRA_TEXT, RemoteConfig.getWebsiteLink());
		Intent chooserIntent = Intent.createChooser(
			shareIntent, "Share adrama link!");
		// Same fallback as openFaq, using the no-browser message when no app accepts the share
		// chooser.
		if (chooserIntent.resolveActivity(getPackageManager()) != null) {
			startActivity(chooserIntent);
		} else {
			Toast.makeText(this, getString(R.string.no_browser_message), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void addCategoryItem(String title, int order, String category) {
		// Order sets the position, so order 0 sorts first. The check icon goes only to the item
		// whose title equals the saved category; for example, with "Drama" saved, only the "Drama"
		// item is checked.
		MenuItem menuItem = itemCategory.add(
			R.id.category, order, 1, title);
		
		menuItem.setIcon(menuItem.getTitle().equals(category) ?
			R.drawable.ic_check : R.drawable.ic_uncheck);
	}
	
	private void selectCategory(MenuItem menuItem) {
		// Clears every icon before checking the chosen item, so exactly one item ends up checked.
		for (int i = 0; i < itemCategory.size(); i++) {
			itemCategory.getItem(i).setIcon(R.drawable.ic_uncheck);
		}
		
		menuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_check));
		// Saved under "currentCategory", the key onLoadFinished reads back when it rebuilds the
		// submenu.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("currentCategory",
			menuItem.getTitle().toString()).apply();
		
		Fragment fragment =
			getSupportFragmentManager().findFragmentById(R.id.content_frame);
		
		// Re-attach the visible list fragment so it reloads with the new category
		if (fragment instanceof WatchNowFragment ||
			fragment instanceof YearsFragment ||
			fragment instanceof AlphabetFragment) {
			// The detach is committed at once (a detach and attach in one transaction is a no-op).
			// The attach queues onto the transaction that onNavigationItemSelected began, so it only
			// takes effect when that method commits it afterwards. Calling selectCategory from
			// anywhere else would leave the re-attach uncommitted.
			getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
			fragmentTransaction.attach(fragment);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.toolbar_main, menu);
		
		// The Cast route button is wired into the toolbar menu only when the external player is
		// off.
		if (!playerExtEnabled)
			setupCastButton(menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			// Home opens the drawer and consumes the event; search starts SearchActivity and then
			// falls through to the superclass.
			case android.R.id.home:
				drawerLayout.openDrawer(GravityCompat.START);
				return true;
			case R.id.action_search:
				startActivity(new Intent(this, SearchActivity.class));
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// Looks the drawer up again into a local variable that shadows the field of the same name.
		final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else if (lastBackPressTime + 4000 > System.currentTimeMillis()) {
			super.onBackPressed();
		} else {
			Toast.makeText(this, getString(R.string.press_back_close_app),
			Toast.LENGTH_SHORT).show();
			lastBackPressTime = System.currentTimeMillis();
		}
	}
	
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		
		// A fresh transaction is committed on every selection, even when it stays empty for
		// settings, feedback, FAQ or share.
		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		
		int id = item.getItemId();
		
		// The group is tested before any id, so every category entry goes to selectCategory
		// whatever its item id is.
		if (item.getGroupId() == R.id.category) {
			selectCategory(item);
		} else if (id == R.id.nav_watch_now) {
			
			fragmentTransaction.replace(R.id.content_frame,
				new WatchNowFragment());
			
		} else if (id == R.id.nav_years) {
			
			fragmentTransaction.replace(R.id.content_frame,
				new YearsFragment());
			
		} else if (id == R.id.nav_alphabet) {
			
			fragmentTransaction.replace(R.id.content_frame,
				new AlphabetFragment());
			
		} else if (id == R.id.nav_favorite) {
			
			fragmentTransaction.replace(R.id.content_frame,
				new FavoriteFragment());
			
		} else if (id == R.id.nav_offline) {
			
			fragmentTransaction.replace(R.id.content_frame,
				new OfflineFragment());
			
		} else if (id == R.id.nav_settings) {
			
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			
		} else if (id == R.id.nav_feedback) {
			
			Intent intent = new Intent(this, FeedbackActivity.class);
			startActivity(intent);
			
		} else if (id == R.id.nav_faq) {
			openFaq();
		}  else if (id == R.id.nav_share) {
			shareLink();
		}
		
		fragmentTransaction.commit();
		((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both flags are read before setContentView, because the layout depends on castAvailable
		// and setupDrawer depends on playerExtEnabled.
		playerExtEnabled = RemoteConfig.isPlayerExtEnable(this, false);
		castAvailable = AppUtils.checkGoogleService(this, true);
		
		setContentView(castAvailable
			? R.layout._mobile_activity_main : R.layout._mobile_activity_main_no_cast);
		setupDrawer();
		
		FirebaseMessaging.getInstance().subscribeToTopic("FCM");
		
		if (!playerExtEnabled)
			initCast();
		
		UpdateHelper.checkUpdate(this, false);
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context through LocaleHelper before the activity uses it, so resources
		// resolve with the locale it applies.
		super.attachBaseContext(LocaleHelper.onAttach(base));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registration here is paired with removal in onPause, so the listener is attached only
		// while the activity is resumed.
		if (!playerExtEnabled)
			registerCastListener();
		// Requests a data refresh on every resume, including the first one after onCreate.
		FetchVideoService.updateData(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (!playerExtEnabled)
			unregisterCastListener();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		Uri uriCat = VideoContract.VideoEntry.CONTENT_URI;
		// Requests the distinct category values in ascending order; onLoadFinished then reorders
		// them through AppUtils.orderedCategoryList.
		String[] projectionCat = {"DISTINCT category"};
		
		return new CursorLoader(this, uriCat,
			projectionCat, null, null, "category ASC");
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor videoCursor) {
		
		if (loader.getId() == 1) {
			// A null or empty cursor leaves the current submenu untouched.
			if (videoCursor != null && videoCursor.moveToFirst()) {
				
				// Falls back to RemoteConfig's default category when no choice has been saved yet.
				String category = PreferenceManager.getDefaultSharedPreferences(this).getString("currentCategory",
					RemoteConfig.getDefaultCategory());
				
				int order = 1;
				
				List<String> catList = AppUtils.orderedCategoryList(videoCursor);
				
				// Clearing first keeps repeated loads from duplicating entries. "All" takes order
				// 0, and the loaded names follow from 1 upward.
				itemCategory.clear();
				addCategoryItem(getString(R.string.category_all), 0, category);
				
				for (String categoryName : catList) {
					addCategoryItem(categoryName, order++, category);
				}
			}
		}
	}
	
	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
	}
}
