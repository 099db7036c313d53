package com.solvanor.autotiles;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Tiles in the JSON form that ActivityCreateEdit saves and TileStorage reads. */
final class TestTiles {
    private TestTiles() {
    }

    static JSONObject state(String label, String icon, JSONArray actions) throws JSONException {
        return new JSONObject().put(AppConstants.getStateLabelKey(), label)
                .put(AppConstants.getStateIconKey(), icon).put(AppConstants.getActionsKey(), actions);
    }

    static JSONObject tile(int id, String name, JSONObject active, JSONObject inactive) throws JSONException {
        return new JSONObject().put(AppConstants.getItemIdKey(), id).put(AppConstants.getTileNameKey(), name)
                .put(AppConstants.getAutoCollapseKey(), false)
                .put(AppConstants.getActiveState(), active).put(AppConstants.getInactiveState(), inactive);
    }

    /** One saved action: its item id within the tile, its action id and its config. */
    static JSONObject action(int itemId, int actionId, JSONObject config) throws JSONException {
        return new JSONObject().put(AppConstants.getItemIdFieldKey(), itemId)
                .put(AppConstants.getActionIdKey(), actionId).put(AppConstants.getConfigKey(), config);
    }

    /** A tile whose states each show a toast naming the tile and the state. */
    static JSONObject toastTile(int id, String name) throws JSONException {
        return tile(id, name,
                state(name + " on", "ic_wifi_black_24dp", new JSONArray().put(toast(1, name + " on ran"))),
                state(name + " off", "ic_clear_black_24dp", new JSONArray().put(toast(2, name + " off ran"))));
    }

    static JSONObject toast(int itemId, String message) throws JSONException {
        return action(itemId, ActionRegistry.ActionIds.showToast(),
                new JSONObject().put(AppConstants.getMessageKey(), message));
    }
}
