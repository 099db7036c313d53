/*
 * Runs one Quick Settings tile slot: it finds the stored tile definition linked to its slot, shows
 * that definition's active look, and on each click runs the opposite state's actions through an
 * ActionExecutor. onCreate must run before the other callbacks, because they read the storage and
 * definition it loads. While actions run, the tile is made unavailable and a timeout is armed on
 * the handler. Whichever comes first, the executor's completion callback or the timeout, calls
 * applyTileState to show the target state and add to the toggle statistic.
 */
package com.solvanor.autotiles.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.solvanor.autotiles.ActionExecutor;
import com.solvanor.autotiles.ActivityInvisible;
import com.solvanor.autotiles.IconDatabase;
import com.solvanor.autotiles.R;
import com.solvanor.autotiles.TileStorage;
import com.solvanor.autotiles.TileUtils;
import com.solvanor.autotiles.ActionRegistry.TileAction;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public final class TileRunner {
    /**
     * Shared instance of an empty holder class with no members.
     */
    public static final Companion COMPANION = new Companion((byte) 0);

    private TileStorage dataStorage;
    private TileUtils.TileDefinition tileData;
    /**
     * Written only by RunnerCallbacks when the executor reports that the local-only hotspot
     * started (reservation) or stopped (null).
     */
    public WifiManager.LocalOnlyHotspotReservation hotspotReservation;
    private final String logTag = "Services.TileRunner";
    private final TileService service;
    private ActionExecutor executor;
    /**
     * Target state chosen by the last click and applied by applyTileState; before any click it
     * holds the int default 0.
     */
    private int tileState;
    /**
     * Slot number that is matched against the second value of each stored relationship.
     */
    private final int tileIndex;
    /**
     * Reused across clicks: it is cleared and refilled before being handed to each new
     * ActionExecutor.
     */
    private final ArrayList<TileAction> pendingItems = new ArrayList<>();
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this runner, so the
     * timeout runs on that thread.
     */
    private final Handler handler = new Handler();
    private Runnable toRunnable;
    private SharedPreferences preferences;

    /**
     * Read by the timeout message; returns the delay shared by every runner.
     */
    public static final long getTimeoutMs() {
        return timeoutMs;
    }

    /**
     * Static, so a change applies to every runner; the default of 30000 gives actions 30 seconds.
     */
    private static long timeoutMs = 30000;

    public TileRunner(int tileIndex, TileService service) {
        this.tileIndex = tileIndex;
        this.service = service;

        Log.d(this.logTag, "Inicia con tileIndex=" + this.tileIndex + " y service=" + this.service);
    }

    /**
     * Loads the preferences, storage and tile definition that setupDefault, onClick and
     * applyTileState read later.
     */
    public final void onCreate(Tile tile) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.service);

        this.dataStorage = new TileStorage(this.service);
        // The tile is the one whose relationship names this slot: once an earlier tile is removed
        // (and until the tiles are rebuilt), the slot is no longer the tile's list position.
        for (TileUtils.IntPair rel : this.dataStorage.getRelationships()) {
            if (rel.second == this.tileIndex) {
                this.tileData = this.dataStorage.getTileAsListItem(this.dataStorage.getTileById(rel.first));
                break;
            }
        }

        // The definition must have been found by the loop above, since its id and name are read
        // here.
        Log.i(this.logTag, "onCreate(" + tile + ") para el tile con itemId=" + this.tileData.id + " (" + this.tileData.name + ')');

    }

    public final void onTileAdded(Tile tile) {
        Log.d(this.logTag, "onTileAdded(" + tile + ')');
        this.setupDefault(tile);
    }

    public final void onTileRemoved(Tile tile) {
        Log.d(this.logTag, "onTileRemoved(" + tile + ')');
        this.setupDefault(tile);
    }

    public final void onStartListening(Tile tile) {
        Log.d(this.logTag, "onStartListening(" + tile + ')');
    }

    public final void onStopListening(Tile tile) {
        Log.d(this.logTag, "onStopListening(" + tile + ')');
    }

    public final void onClick(final Tile tile) {
        int id = 0;
        Log.d(this.logTag, "onClick(" + tile + ')');

        // Boxed so a null tile can be told apart from any real state.
        Integer stateNow = tile == null ? null : tile.getState();
        if ((stateNow != null) && (stateNow) == Tile.STATE_UNAVAILABLE) {
            Log.i(this.logTag, "onClick(): State Unavailable");
            return;
        }
        else if (this.service.isLocked()) {
            Log.i(this.logTag, "El servicio est\u00e1 bloqueado");
        }

        final TileUtils.TileDefinition item;
        Iterator relationIterator = this.dataStorage.getRelationships().iterator();

        // Busca el itemId asociado a este tile
        while(true) {
            if (relationIterator.hasNext()) {
                // The first relationship whose slot matches wins, and its item id becomes the one
                // to run.
                TileUtils.IntPair rel = (TileUtils.IntPair)relationIterator.next();
                if (rel.second == this.tileIndex) {
                    id = rel.first;
                    break;
                }
                continue;
            }
            break;
        }

        // An id of 0 means no relationship matched. The tile keeps its current state, or becomes
        // unavailable when there is no state to keep.
        if (id == 0) {
            Log.wtf(this.logTag, "onClick(): itemId es igual a cero");
            if (tile != null) {
                tile.setState(stateNow != null ? stateNow : Tile.STATE_UNAVAILABLE);
            }

        } else {
            final JSONObject jsonItem = this.dataStorage.getTileById(id);
            // The definition is re-read at click time, so edits made since onCreate decide which
            // actions run.
            item = jsonItem == null ? null : this.dataStorage.getTileAsListItem(jsonItem);
            if (item == null) {
                Log.wtf(this.logTag, "onClick(): item de getTileAsItemById(" + id + ") es nulo");
                if (tile != null) {
                    tile.setState(stateNow != null ? stateNow : Tile.STATE_UNAVAILABLE);
                }
                return;
            }

            // The collapse decision reads the definition loaded in onCreate, not the one just
            // fetched.
            if (this.tileData.toggleable) {
                Log.d(this.logTag, "Colapsando...");
                Intent intent = new Intent(this.service, ActivityInvisible.class);
                intent.putExtra(ActivityInvisible.getActionKey(), ActivityInvisible.getShowHomeAction());
                // A service starts an activity only into a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.service.startActivityAndCollapse(intent);
            }

            // Example: an active tile queues the inactive state's actions and targets
            // STATE_INACTIVE; an inactive tile does the reverse. Any other state, or a null tile,
            // leaves the list empty and tileState unchanged.
            this.pendingItems.clear();
            stateNow = tile == null ? null : tile.getState();
            if ((stateNow != null) && (stateNow) == Tile.STATE_ACTIVE) {
                this.pendingItems.addAll(item.inactiveState.actions);
                this.tileState = Tile.STATE_INACTIVE;
            } else if ((stateNow != null) && (stateNow) == Tile.STATE_INACTIVE) {
                this.pendingItems.addAll(item.activeState.actions);
                this.tileState = Tile.STATE_ACTIVE;
            }

            // On timeout it first shows the target state, which also removes this runnable, and
            // then cancels the running action.
            this.toRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.d(logTag, "La ejecución se ha cancelado porque se ha alcanzado el tiempo de espera: " + getTimeoutMs() + " ms");
                    applyTileState(true, tile);
                    executor.cancelAction();
                }
            };

            // Armed before execution starts, so a slow action set is cut off after timeoutMs.
            this.handler.postDelayed(this.toRunnable, timeoutMs);
            if (tile != null) {
                // While unavailable, a further click returns early at the state check, so only one
                // run is active at a time.
                tile.setState(Tile.STATE_UNAVAILABLE);
            }

            if (tile != null) {
                tile.updateTile();
            }

            // A new executor per click replaces the previous one. Callbacks must be set before
            // execute so completion reaches this runner.
            this.executor = new ActionExecutor(this.service, this.pendingItems, this);
            this.executor.callbacks = new TileRunner.RunnerCallbacks(tile);
            this.executor.execute();

        }

    }

    /**
     * Both adding and removing a tile reset it to the active state's icon and label, whatever its
     * last state was.
     */
    private final void setupDefault(Tile tile) {
        Log.d(this.logTag, "setupDefault(" + tile + ") label=" + this.tileData.activeState.label + ", icon=" + this.tileData.activeState.iconName);
        if (tile != null) {
            tile.setIcon(Icon.createWithResource(this.service, IconDatabase.getResourceId(this.tileData.activeState.iconName, this.service)));
        }

        if (tile != null) {
            tile.setLabel(this.tileData.activeState.label);
        }

        if (tile != null) {
            tile.setState(Tile.STATE_ACTIVE);
        }

        if (tile != null) {
            tile.updateTile();
        }

    }

    /**
     * Called from both completion and timeout; force is only logged.
     */
    private final void applyTileState(boolean force, Tile tile) {
        Log.d(logTag, "actionsDone(" + force + ')');

        // Clears the pending timeout so it cannot fire after the actions have finished; a failure
        // here is logged and the update goes on.
        try {
            handler.removeCallbacks(toRunnable);
        } catch (Exception e) {
            Log.wtf(logTag, "actionsDone(): Imposible remover el callback toRunnable");
            e.printStackTrace();
        }

        int icon = 0;
        String label = "Failure";
        // Any other state shows the error icon with the "Failure" label.
        switch (tileState) {
            case Tile.STATE_INACTIVE:
                icon = IconDatabase.getResourceId(tileData.inactiveState.iconName, service);
                label = tileData.inactiveState.label;
                break;
            case Tile.STATE_ACTIVE:
                icon = IconDatabase.getResourceId(tileData.activeState.iconName, service);
                label = tileData.activeState.label;
                break;
            default:
                icon = R.drawable.ic_error_black_24dp;
        }

        if (tile != null) {
            tile.setIcon(Icon.createWithResource(service, icon));
        }

        if (tile != null) {
            tile.setLabel(label);
        }

        if (tile != null) {
            tile.setState(tileState);
        }

        if (tile != null) {
            tile.updateTile();
        }

        // Counted each time this runs, so the timeout path adds to the statistic as well.
        TileUtils.sumStatCount(tileData.id, TileUtils.getToggleStatType(), preferences);
    }

    /**
     * Carries the clicked tile so the completion update reaches it; its hotspot callbacks write to
     * the enclosing runner's field.
     */
    public final class RunnerCallbacks implements ActionExecutor.ExecutorCallbacks {
        private final Tile tile;

        @Override
        public final void onAllFinished() {
            Log.d(TileRunner.this.logTag, "Se ha recibido el callback completed()");
            applyTileState(false, this.tile);
        }

        @Override
        public final void onHotspotStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
            hotspotReservation = reservation;
        }

        @Override
        public final void onHotspotStopped() {
            hotspotReservation = null;
        }

        public RunnerCallbacks(Tile tile) {
            this.tile = tile;
        }
    }


    public static final class Companion {
        private Companion() {
        }

        /**
         * The byte argument is ignored; this constructor only delegates to the private one.
         */
        public Companion(byte marker) {
            this();
        }
    }
}
