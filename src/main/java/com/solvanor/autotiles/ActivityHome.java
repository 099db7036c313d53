/*
 * Shows the stored tiles in a list under a random header image, and lets the user add, edit or
 * remove them. Tiles are loaded from TileStorage into tileList, and the adapter holds that same
 * list object, so each change clears and refills it in place and then calls refreshTileList to
 * switch between the list and the empty-state view. Creating and editing open ActivityCreateEdit
 * through startActivityForResult, and onActivityResult reloads from storage only when the result
 * is OK. The premiumMode flag is read from the launching intent or the saved state; it sets the
 * tile limit, decides whether ads are set up, and is passed to the create, edit and about screens.
 */
package com.solvanor.autotiles;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public final class ActivityHome extends AppCompatActivity {
	/**
	 * Read for the tour-done flags and, in the adapter, for each tile's toggle count.
	 */
	public SharedPreferences preferences;
	/**
	 * When false, the add button stops at getMaxFreeTiles; when true, it stops at getMaxTiles.
	 */
	private boolean premiumMode;
	public TilesAdapter tilesAdapter;
	/**
	 * This is the same object the adapter holds as items, so it must be cleared and refilled
	 * rather than reassigned, or the adapter would keep showing the old list.
	 */
	private ArrayList<TileUtils.TileDefinition> tileList;
	public LinearLayout emptyActionList;
	private com.a.a.d addedTileTourView;
	private com.a.a.d firstTourView;
	private TileStorage dataStorage;
	// Cache de vistas para no repetir findViewById
	private HashMap<Integer, View> viewCache;
	/**
	 * One entry is picked at random on each onCreate: with six entries, nextInt(6) gives an index
	 * from 0 to 5.
	 */
	private final int[] backdropIds = {
		R.drawable.home_backdrop_01,
		R.drawable.home_backdrop_02,
		R.drawable.home_backdrop_03,
		R.drawable.home_backdrop_04,
		R.drawable.home_backdrop_05,
		R.drawable.home_backdrop_06
	};
	
	//region ## Activity events ##
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findCachedViewById call, since the lookups need the inflated layout
		// to find anything.
		setContentView(R.layout.activity_home);
		setSupportActionBar((Toolbar) findCachedViewById(ResourceIds.Id.collapsing_toolbar));
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		dataStorage = new TileStorage(this);
		emptyActionList = findViewById(R.id.action_list_empty);
		// Inicializar la lista de TileDefinitions with data from storage
		tileList = dataStorage.getAllTiles();
		
		// Crear adapter para poblar recycler
		tilesAdapter = new TilesAdapter(tileList, this);
		// Recyclerview setup
		((RecyclerView) findCachedViewById(ResourceIds.Id.tiles_recycler)).setHasFixedSize(true);
		((RecyclerView) findCachedViewById(ResourceIds.Id.tiles_recycler)).addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
		((RecyclerView) findCachedViewById(ResourceIds.Id.tiles_recycler)).setLayoutManager(new LinearLayoutManager(this));
		((RecyclerView) findCachedViewById(ResourceIds.Id.tiles_recycler)).setAdapter(tilesAdapter);
		// The adapter was just built on this list, so no notify is needed here; this call only
		// sets which of the list and the empty view is visible.
		refreshTileList(false);
		
		// Collapsing toolbar setup
		((CollapsingToolbarLayout) findCachedViewById(ResourceIds.Id.collapsing_layout)).setExpandedTitleTypeface(
			ResourcesCompat.getFont(this, R.font.muli));
		((CollapsingToolbarLayout) findCachedViewById(ResourceIds.Id.collapsing_layout)).setCollapsedTitleTypeface(
			ResourcesCompat.getFont(this, R.font.muli));
		// Establecer un fondo aleatorio
		((ImageView) findCachedViewById(ResourceIds.Id.collapsing_backdrop)).setImageDrawable(ContextCompat.getDrawable(this,
			this.backdropIds[(new Random()).nextInt(this.backdropIds.length)]));
		((FloatingActionButton) findCachedViewById(ResourceIds.Id.fab)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The size check uses >=, so if the free limit were 3, a user with three tiles
				// already gets the go-pro dialog instead of a fourth tile.
				if (!premiumMode && tileList.size() >= AppConstants.INSTANCE.getMaxFreeTiles()) {
					CommonFuncs.instance.showGoProDialog(ActivityHome.this);
				} else if (premiumMode && tileList.size() >= AppConstants.INSTANCE.getMaxTiles()) {
					CommonFuncs.instance.showErrorDialog(
						ActivityHome.this,
						getString(R.string.error_dialog_title),
						String.format(getString(R.string.error_dialog_tiles_reached), AppConstants.INSTANCE.getMaxTiles()),
						CommonFuncs.instance.getModeNone());
				} else {
					// The create request code is what sends the result to the create branch of
					// onActivityResult.
					Intent intent = new Intent(ActivityHome.this, ActivityCreateEdit.class);
					intent.putExtra(AppConstants.INSTANCE.getKeepTileConfigurationKey(), premiumMode);
					startActivityForResult(intent, AppConstants.INSTANCE.getCreateTileRequestCode());
					overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
				}
			}
		});
		
		// Runs only while the add-first-tile flag is not yet stored as done in preferences.
		if (!CommonFuncs.instance.isTourDone(AppConstants.INSTANCE.getTourShownAddFirstTile(), preferences)) {
			com.a.a.b target = CommonFuncs.instance.createTapTarget(findCachedViewById(ResourceIds.Id.fab),
				getString(R.string.tour_first_tile_title),
				getString(R.string.tour_first_tile_description));
			// The callback's a method stores the flag so this branch is skipped on later starts,
			// then after getDelay milliseconds clicks the add button in code, which goes through
			// the same limit checks as a real tap.
			firstTourView = com.a.a.d.a(this, target, new com.a.a.d.a() {
				@Override
				public void a(com.a.a.d view) {
					super.a(view);
					CommonFuncs.instance.setTourDone(AppConstants.INSTANCE.getTourShownAddFirstTile(), preferences);
					(new Handler()).postDelayed(new Runnable() {
						@Override
						public void run() {
							((FloatingActionButton) findCachedViewById(ResourceIds.Id.fab)).callOnClick();
						}
					}, AppConstants.INSTANCE.getDelay());
				}
			});
		}
		
		// Si no viene de un cambio de orientación
		if (savedInstanceState == null) {
			// A fresh start reads the flag from the intent; hasExtra guards the read, so a missing
			// key gives false.
			if (getIntent() != null) {
				premiumMode = getIntent().hasExtra(AppConstants.INSTANCE.getKeepTileConfigurationKey())
					&& getIntent().getExtras().getBoolean(AppConstants.INSTANCE.getKeepTileConfigurationKey());
			} else {
				premiumMode = false;
			}
		} else {
			// After recreation, the value written by onSaveInstanceState is used, with false as
			// the default when it is absent.
			premiumMode = savedInstanceState.getBoolean(AppConstants.INSTANCE.getKeepTileConfigurationKey(), false);
		}
		
		// Ads are removed only when the build is the full version and premiumMode is true; the
		// other three combinations all set ads up.
		if (BuildConfig.FULL_VERSION && premiumMode) {
			CommonFuncs.instance.removeAds(findViewById(R.id.bottom_ads));
		} else {
			CommonFuncs.instance.setupAds(findViewById(R.id.bottom_ads), this);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Saving the flag lets a rotation keep premiumMode without going back to the intent.
			savedInstanceState.putBoolean(AppConstants.INSTANCE.getKeepTileConfigurationKey(), premiumMode);
		}
	}
	
	//endregion ## Activity events ##
	
	//region ## Menu events ##
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_home, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_adb:
				startActivity(new Intent(this, ActivityAdbSetup.class));
				overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
				return true;
				
			case R.id.menu_rebuild:
				// On a failed rebuild, the error toast is shown and false is returned instead of
				// true.
				if (dataStorage.rebuildTiles()) {
					Toast.makeText(activity, R.string.rebuild_tiles_ok, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(activity, R.string.rebuild_tiles_error, Toast.LENGTH_LONG).show();
					return false;
				}
				return true;
				
			case R.id.menu_about:
				// The About screen gets the same premiumMode extra as the create and edit screens.
				Intent intent = new Intent(this, ActivityAbout.class);
				intent.putExtra(AppConstants.INSTANCE.getKeepTileConfigurationKey(), premiumMode);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	//endregion ## Menu events ##
	
	//region ## UI Interaction ##
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(logTag, "onActivityResult()");
		// A result that is not OK, or that has another request code, falls through both branches
		// and changes nothing.
		if (requestCode == AppConstants.INSTANCE.getCreateTileRequestCode() && resultCode == RESULT_OK) {
			Log.d(logTag, "Recibe resultado de creaci\u00f3n OK");
			// Reloading the whole list from storage picks up the new tile; refreshTileList(true)
			// then does a full notify and hides the empty view if this is the first tile.
			tileList.clear();
			tileList.addAll(dataStorage.getAllTiles());
			refreshTileList(true);
			Toast.makeText(this, R.string.tile_created, Toast.LENGTH_SHORT).show();
			// Antes de mostrar tooltip que indica que la acción fue agregada, necesitamos que el layout se haya creado para apuntar a un elemento UI
			boolean tourShown = CommonFuncs.instance.isTourDone(AppConstants.INSTANCE.getTourFirstTileAdded(), preferences);
			// Row views exist only after a layout pass, so the tour target is looked up in a
			// global layout listener and not straight away.
			if (!tourShown) {
				// Capturar el evento de la existencia del primer elemento
				((RecyclerView) findCachedViewById(ResourceIds.Id.tiles_recycler)).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// getChildAt(0) is the first row currently attached to the RecyclerView;
						// its inactive-state block is used as the target.
						LinearLayout target = (LinearLayout) ((RecyclerView) findCachedViewById(ResourceIds.Id.tiles_recycler)).getChildAt(0).findViewById(R.id.tile_inactive);
						com.a.a.b tapTarget = CommonFuncs.instance.createTapTarget(target,
							getString(R.string.tour_first_tile_added_title),
							getString(R.string.tour_first_tile_added_description));
						// The three overrides a, b and c all store the same flag, so whichever of
						// them runs, this branch is skipped for later tiles.
						addedTileTourView = com.a.a.d.a(activity, tapTarget, new com.a.a.d.a() {
							@Override
							public void a(com.a.a.d view) {
								super.a(view);
								CommonFuncs.instance.setTourDone(AppConstants.INSTANCE.getTourFirstTileAdded(), preferences);
							}
							
							@Override
							public void c(com.a.a.d view) {
								super.c(view);
								CommonFuncs.instance.setTourDone(AppConstants.INSTANCE.getTourFirstTileAdded(), preferences);
							}
							
							@Override
							public void b(com.a.a.d view) {
								super.b(view);
								CommonFuncs.instance.setTourDone(AppConstants.INSTANCE.getTourFirstTileAdded(), preferences);
							}
						});
						// Ensure the listener doesn't fire again
						((RecyclerView) findCachedViewById(ResourceIds.Id.tiles_recycler)).getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				});
			}
			// Como se agregó la acción, invalidar el recyclerview
			((RecyclerView) findCachedViewById(ResourceIds.Id.tiles_recycler)).invalidate();
		} else if (requestCode == AppConstants.INSTANCE.getEditTileRequestCode() && resultCode == RESULT_OK) {
			Log.d(logTag, "Recibe resultado de edici\u00f3n OK");
			// Both the position and tile-data extras must be in the result; otherwise the list is
			// left as it was and only an error toast and log are shown.
			if (data != null && data.hasExtra(AppConstants.INSTANCE.getPositionKey()) && data.hasExtra(AppConstants.INSTANCE.getTileDataKey())) {
				// Viene el índice
				tileList.clear();
				tileList.addAll(dataStorage.getAllTiles());
				// The position from the result marks one row as changed, and refreshTileList(true)
				// then also does a full notify on the reloaded list.
				tilesAdapter.notifyItemChanged(data.getExtras().getInt(AppConstants.INSTANCE.getPositionKey()));
				refreshTileList(true);
				Toast.makeText(this, R.string.tile_edited, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.tile_edit_error, Toast.LENGTH_SHORT).show();
				Log.wtf(logTag, "Es imposible editar porque data es nulo o no tiene extras necesarios");
			}
		}
	}
	
	//endregion ## UI Interaction ##
	
	//region ## Other functions ##
	
	private void removeTile(int position, int id) {
		// Storage is updated first; the list and adapter change only when removeTile reports
		// success, so a failure leaves the rows as they were.
		Log.d(logTag, "removeTile(pos=" + position + ", id=" + id + ")");
		if (dataStorage.removeTile(id)) {
			tileList.clear();
			tileList.addAll(dataStorage.getAllTiles());
			// Only notifyItemRemoved is sent here, since refreshTileList is called with false and
			// does not add a full data-set notify.
			tilesAdapter.notifyItemRemoved(position);
			refreshTileList(false);
		} else {
			Toast.makeText(this, R.string.tile_remove_error, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The fade-in animation runs only on the empty-state view when it appears; the non-empty case
	 * just switches visibility with no animation.
	 */
	private void refreshTileList(boolean notify) {
		Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		if (tileList.isEmpty()) {
			Log.d(logTag, "updateActionsList() = empty");
			((RecyclerView) findCachedViewById(ResourceIds.Id.tiles_recycler)).setVisibility(View.GONE);
			((LinearLayout) findCachedViewById(ResourceIds.Id.action_list_empty)).setVisibility(View.VISIBLE);
			((LinearLayout) findCachedViewById(ResourceIds.Id.action_list_empty)).startAnimation(fadeIn);
		} else {
			Log.d(logTag, "updateActionsList() = not empty [" + tileList.size() + "]");
			((RecyclerView) findCachedViewById(ResourceIds.Id.tiles_recycler)).setVisibility(View.VISIBLE);
			((LinearLayout) findCachedViewById(ResourceIds.Id.action_list_empty)).setVisibility(View.GONE);
		}
		// Notificar al adapter si es necesario
		if (notify) {
			tilesAdapter.notifyDataSetChanged();
		}
	}
	
	public SharedPreferences getPreferences() {
		return preferences;
	}
	
	/**
	 * The map is created on first use. A null from findViewById is stored too, but a null get is
	 * treated as a miss, so that id is looked up again on the next call.
	 */
	public View findCachedViewById(int id) {
		if (viewCache == null) {
			viewCache = new HashMap<>();
		}
		View view = viewCache.get(id);
		if (view == null) {
			view = findViewById(id);
			viewCache.put(id, view);
		}
		return view;
	}
	
	//endregion ## Other functions ##
	
	//region ## Data holder ##
	
	public final class TilesAdapter extends RecyclerView.Adapter {
		
		/**
		 * This is the activity's tileList itself, so changes the activity makes to it show up here
		 * without a new adapter.
		 */
		private final ArrayList<TileUtils.TileDefinition> items;
		private final Context context;
		
		public TilesAdapter(ArrayList<TileUtils.TileDefinition> items, Context context) {
			this.items = items;
			this.context = context;
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Crear una nueva instancia del item_tile
			View layoutView = LayoutInflater.from(parent != null ? parent.getContext() : null).inflate(R.layout.item_tile, parent, false);
			return new TilesViewHolder(layoutView);
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			TilesViewHolder holder = (TilesViewHolder) viewHolder;
			if (holder != null) {
				// Recuperar los datos que corresponden a la posición
				TileUtils.TileDefinition item = items.get(position);
				// Icons
				int inactiveIcon = IconDatabase.INSTANCE.getResourceId(item.inactiveState.iconName, activity);
				int activeIcon = IconDatabase.INSTANCE.getResourceId(item.activeState.iconName, activity);
				// Tile data
				((TextView) holder.itemView.findViewById(ResourceIds.Id.tile_name)).setText(item.name);
				((TextView) holder.itemView.findViewById(ResourceIds.Id.label_inactive)).setText(item.inactiveState.label);
				((TextView) holder.itemView.findViewById(ResourceIds.Id.label_active)).setText(item.activeState.label);
				((ImageView) holder.itemView.findViewById(ResourceIds.Id.icon_inactive)).setImageDrawable(ContextCompat.getDrawable(activity, inactiveIcon));
				((ImageView) holder.itemView.findViewById(ResourceIds.Id.icon_active)).setImageDrawable(ContextCompat.getDrawable(activity, activeIcon));
				((TextView) holder.itemView.findViewById(ResourceIds.Id.tile_stat_toggles)).setText(String.format(getString(R.string.tile_stats_toggled), TileUtils.INSTANCE.getStatCount(item.id, TileUtils.INSTANCE.getToggleStatType(), preferences)));
				((TextView) holder.itemView.findViewById(ResourceIds.Id.tile_stat_inactive_actions)).setText(String.valueOf(item.inactiveState.actions.size()));
				((TextView) holder.itemView.findViewById(ResourceIds.Id.tile_stat_active_actions)).setText(String.valueOf(item.activeState.actions.size()));
				// Listener de botones
				((ImageButton) holder.itemView.findViewById(ResourceIds.Id.tile_button_edit)).setOnClickListener(new EditTileListener(holder.getAdapterPosition(), item.id));
				((ImageButton) holder.itemView.findViewById(ResourceIds.Id.tile_button_remove)).setOnClickListener(new RemoveTileListener(holder, item.id));
				holder.itemView.setTag(item.id);
				// Preparar las vistas para la animación
				((LinearLayout) holder.itemView.findViewById(ResourceIds.Id.tile_active)).setAlpha(1f);
				((LinearLayout) holder.itemView.findViewById(ResourceIds.Id.tile_inactive)).setAlpha(0f);
				
				CommonFuncs.instance.startFadeAnimation((LinearLayout) holder.itemView.findViewById(ResourceIds.Id.tile_active), 0L);
				CommonFuncs.instance.startFadeAnimation((LinearLayout) holder.itemView.findViewById(ResourceIds.Id.tile_inactive), 6000L);
			}
			// This log is outside the holder null check and reads items.get(position) again.
			Log.d(FragmentActions.Companion.getLogTag(), "TilesAdapter.onBindViewHolder position " + position + " y id " + items.get(position).id);
		}
		
		@Override
		public int getItemCount() {
			return items.size();
		}
	}
	
	/**
	 * A tap on the row itself only logs its adapter position; edit and remove have their own
	 * button listeners.
	 */
	public final class TilesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public TilesViewHolder(View view) {
			super(view);
			view.setOnClickListener(this);
		}
		
		@Override
		public void onClick(View view) {
			Log.d(FragmentActions.Companion.getLogTag(), "TilesViewHolder click en posicion " + getAdapterPosition());
		}
	}
	
	public final class EditTileListener implements View.OnClickListener {
		private final int itemPos;
		private final int itemId;
		
		public EditTileListener(int pos, int id) {
			itemPos = pos;
			itemId = id;
		}
		
		@Override
		public void onClick(View view) {
			Log.d(logTag, "editTileListener.onClick() en itemPos=" + itemPos + " e itemId=" + itemId);
			// The position, tile id and premiumMode are all sent as extras, and the edit request
			// code sends the result to the edit branch of onActivityResult.
			Intent intent = new Intent(activity, ActivityCreateEdit.class);
			intent.putExtra(AppConstants.INSTANCE.getPositionKey(), itemPos);
			intent.putExtra(AppConstants.INSTANCE.getTileDataKey(), itemId);
			intent.putExtra(AppConstants.INSTANCE.getKeepTileConfigurationKey(), premiumMode);
			startActivityForResult(intent, AppConstants.INSTANCE.getEditTileRequestCode());
			overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
		}
	}
	
	public final class RemoveTileListener implements View.OnClickListener {
		// The row's position is read at each click: rows move up as tiles above them are removed
		final RecyclerView.ViewHolder holder;
		final int itemId;
		
		public RemoveTileListener(RecyclerView.ViewHolder holder, int id) {
			this.holder = holder;
			itemId = id;
		}
		
		@Override
		public void onClick(View view) {
			// Reading the position at click time, not at bind time, gives the row's current index
			// after rows above it have been removed.
			final int itemPos = holder.getAdapterPosition();
			Log.d(logTag, "removeTileListener.onClick() en itemPos=" + itemPos + " e itemId=" + itemId);
			AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.tile_remove_dialog_title)
				.setMessage(R.string.tile_remove_dialog_message)
				.setNegativeButton(android.R.string.cancel, CancelClickListener.instance)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The tile is removed only from the OK button; cancel uses the shared
						// listener, which just dismisses the dialog.
						removeTile(itemPos, itemId);
					}
				})
				.create();
			Window window = dialog.getWindow();
			assert window != null;
			// The animation style is set on the window before show so that it applies when the
			// dialog opens.
			window.getAttributes().windowAnimations = R.style.DialogAnimations;
			dialog.show();
		}
	}
	//endregion ## Data holder ##
	
	//region ## Props ##
	private final String logTag = ActivityHome.class.getSimpleName();
	/**
	 * Inner and anonymous classes use this field for the activity as a Context, since this inside
	 * them means the inner object.
	 */
	private final ActivityHome activity = this;
	//endregion ## Props ##
}
