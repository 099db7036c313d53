/*
 * Stores user-defined tiles as one JSON array string in the default shared preferences. A second
 * JSON array links each tile id to a numbered component slot, and the matching components are
 * switched on or off through TileUtils. Every method reloads the arrays from preferences, edits
 * them in memory and writes the whole string back, with nothing cached between calls. saveTile
 * validates a tile, then inserts or replaces it, and gives a new tile the lowest free slot.
 * removeTile drops the tile, its toggle count and its relation, then disables the slot, while
 * rebuildTiles reassigns every slot from scratch.
 */
package com.solvanor.autotiles

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import android.util.Log
import com.solvanor.autotiles.ActionRegistry.TileAction
import com.solvanor.autotiles.TileUtils.IntPair
import com.solvanor.autotiles.TileUtils.TileDefinition
import com.solvanor.autotiles.TileUtils.TileGroup
import org.json.JSONArray
import org.json.JSONObject

/**
 * context must be an Activity whenever saveTile can fail validation, because the error dialog is
 * shown through a cast to Activity.
 */
class TileStorage
(
    private val context: Context
)
{
    // Holds the tiles and relations keys and also the per-tile toggle keys that removeTile clears,
    // so all of them share one preferences file.
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    private val logTag = "DataStorage"
    // Only saveTile reads and writes this flag.
    private var hasErrors = false

    // Returns an empty array when nothing is stored yet. A stored value that is not a JSON array
    // makes the constructor throw JSONException to the caller.
    private fun loadCurrentTiles () : JSONArray
    {
        val tilesString = when (preferences.contains(tilesKey))
        {
            true -> preferences.getString(tilesKey, "[]")
            false -> "[]"
        }
        return JSONArray(tilesString)
    }

    /**
     * Inserta un nuevo tile en el JSON de tiles
     * @return true si el commit fue exitoso
     * @param newTile objeto JSON definiendo ese tile que se va a guardar
     * @param editTileId id para el tile. Pasar null para crear uno nuevo
     */
    fun saveTile (newTile: JSONObject, editTileId: Int?) : Boolean
    {
        Log.d(logTag, "saveTile() con editTileId=$editTileId y config:\n---" +
                "--------------\n${newTile.toString()}\n-----------------")
        var success = true
        // Each save checks the tile anew: a failed save must not block the next one.
        hasErrors = false
        try
        {
            val currentTiles = loadCurrentTiles()
            val editor = preferences.edit()
            val messageListBuilder = StringBuilder()

            // org.json getString, getJSONObject and getJSONArray throw JSONException on a missing
            // key. A tile lacking any of these fields therefore ends in the catch below and
            // returns false without the dialog.
            val inactiveTileName = newTile.getString(AppConstants.tileNameKey) ?: ""
            val inactiveTileLabel = newTile.getJSONObject(AppConstants.inactiveState).getString(AppConstants.stateLabelKey) ?: ""
            val inactiveActions = newTile.getJSONObject(AppConstants.inactiveState).getJSONArray(AppConstants.actionsKey)
            val inactiveTileIcon = newTile.getJSONObject(AppConstants.inactiveState).getString(AppConstants.stateIconKey) ?: ""
            val activeTileLabel = newTile.getJSONObject(AppConstants.activeState).getString(AppConstants.stateLabelKey) ?: ""
            val activeActions = newTile.getJSONObject(AppConstants.activeState).getJSONArray(AppConstants.actionsKey)
            val activeTileIcon = newTile.getJSONObject(AppConstants.activeState).getString(AppConstants.stateIconKey) ?: ""

            // A name still equal to the localized default new-tile string counts as missing, just
            // like an empty one.
            if (inactiveTileName == context.getString(R.string.new_tile) || inactiveTileName.isEmpty())
            {
                hasErrors = true
                messageListBuilder.append("• " + context.getString(R.string.missing_tile_name) + "\n")
            }

            if (inactiveTileLabel.isEmpty())
            {
                hasErrors = true
                messageListBuilder.append("• " + context.getString(R.string.missing_label_inactive) + "\n")
            }

            if (inactiveTileIcon.isEmpty())
            {
                hasErrors = true
                messageListBuilder.append("• " + context.getString(R.string.missing_icon_inactive) + "\n")
            }

            // A state with an empty actions array fails validation, so each state must hold at
            // least one action.
            if (inactiveActions == null || inactiveActions.length() <= 0)
            {
                hasErrors = true
                messageListBuilder.append("• " + context.getString(R.string.missing_actions_inactive) + "\n")
            }

            if (activeTileLabel.isEmpty())
            {
                hasErrors = true
                messageListBuilder.append("• " + context.getString(R.string.missing_label_active) + "\n")
            }

            if (activeTileIcon.isEmpty())
            {
                hasErrors = true
                messageListBuilder.append("• " + context.getString(R.string.missing_icon_active) + "\n")
            }

            if (activeActions == null || activeActions.length() <= 0)
            {
                hasErrors = true
                messageListBuilder.append("• " + context.getString(R.string.missing_actions_active) + "\n")
            }

            // Every check runs before this branch, so the dialog lists all problems at once. For
            // example, an empty name plus an empty active icon produce two bullet lines.
            when (hasErrors)
            {
                false ->
                {
                    // A new tile is appended as is, so it must already carry its own item id; the
                    // relationship step below reads it back from newTile.
                    if (editTileId == null)
                    {
                        currentTiles.put(newTile)
                    } else
                    {
                        var tileDidExist = false
                        // With an empty array the range is empty, the loop is skipped and the edit
                        // is rejected as not found.
                        for (i in 0..(currentTiles.length() - 1))
                        {
                            val element = currentTiles.getJSONObject(i)
                            // The first entry with a matching id is replaced in place, which keeps
                            // the tile's position in the list.
                            if (editTileId != null && element.getInt(AppConstants.itemIdKey) == editTileId)
                            {
                                tileDidExist = true
                                // editar ese elemento
                                currentTiles.put(i, newTile)
                                break
                            }
                        }
                        if (!tileDidExist)
                        {
                            Log.wtf(logTag, "Imposible editar el tile $editTileId porque no fue encontrado en currentTiles")
                            // The method returns before anything is written, so preferences stay
                            // unchanged.
                            return false
                        }
                    }

                    editor.putString(tilesKey, currentTiles.toString())
                    // commit writes synchronously and reports whether the write succeeded, which
                    // becomes the method's result.
                    success = editor.commit()
                    if (!success)
                    {
                        Log.wtf(logTag, "saveTile(): editor.commit() ha fallado")
                    } else  // el commit se hizo correctamente
                    {
                        // Edited tiles keep their existing relation and component; only a new tile
                        // gets a slot.
                        if (editTileId == null)  // el tile es nuevo, asi que creamos nueva relación con un componente
                        {
                            Log.d(logTag, "Creará nueva relación porque el tile es nuevo")
                            // The tile is already committed here, but its relation is not yet
                            // stored, so the slot search sees only the other tiles' slots.
                            val componentIndexToUse = getFirstAvailableIndex()
                            success = createRelationship(componentIndexToUse, newTile.getInt(AppConstants.itemIdKey))
                            if (!success)
                            {
                                Log.wtf(logTag, "Imposible crear la relación del tile")
                                // The tile entry committed above stays stored; only its relation
                                // and component enabling are skipped.
                                return false
                            }

                            // The component is switched on only after its relation exists.
                            TileUtils.setTileServiceEnabledSetting(context, componentIndexToUse, PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                        }
                    }
                }
                true ->
                {
                    val messages = messageListBuilder.toString()
                    // A context that is not an Activity throws ClassCastException here, which the
                    // catch turns into a false result.
                    val activity = context as Activity
                    // The dialog is built and shown on the UI thread, so saveTile may be called
                    // from another thread. The return below happens before the dialog appears.
                    activity.runOnUiThread {
                        val dialog = AlertDialog.Builder(context)
                                .setTitle(R.string.error_dialog_missing_title)
                                .setMessage(String.format(context.getString(R.string.error_dialog_missing_message), messages))
                                .setPositiveButton(android.R.string.ok, DismissClickListener)
                                .create()
                        // The window exists once create() has run, so the animation can be set
                        // before show().
                        dialog.window.attributes.windowAnimations = R.style.DialogAnimations
                        dialog.show()
                    }
                    return false
                }
            }
        } catch (exception: Exception)
        {
            // Missing JSON fields and write errors both arrive here and yield false.
            Log.wtf(logTag, "saveTile(): Excepción al intentar guardar")
            exception.printStackTrace()
            success = false
        }
        return success
    }

    /**
     * Remueve un tile de la lista y su relación con el componente
     * @return true si fue exitoso
     * @param itemId id del tile a remover
     */
    fun removeTile (itemId: Int) : Boolean
    {
        // This call sits outside the try, so an unparsable tiles string throws to the caller
        // instead of returning false.
        val currentTiles = loadCurrentTiles()
        try
        {
            var tileDidExist = false
            for (i in 0..(currentTiles.length() - 1))
            {
                val element = currentTiles.getJSONObject(i)
                if (itemId == element.getInt(AppConstants.itemIdKey))
                {
                    // Only the first entry with this id is removed.
                    currentTiles.remove(i)
                    Log.i(logTag, "removeTile(" + itemId + ") encontrado y borrado de JSON en memoria")
                    tileDidExist = true
                    break
                }
            }

            if (!tileDidExist)
            {
                Log.wtf(logTag, "removeTile(" + itemId + ") no ha encontrado el tile a eliminar")
                return false
            }

            // The slot must be looked up before removeRelationship deletes the relation. A tile
            // without a relation gives -1, which is passed on unchanged when disabling the
            // component.
            val relationshipIndexToRemove = getRelationshipIndex(itemId)
            val editor = preferences.edit()
            editor.putString(tilesKey, currentTiles.toString())
            // Its toggle count goes too: a new tile may get this id.
            editor.remove(TileUtils.TOGGLED_PREFIX + itemId)
            // This writes through its own editor with apply(), apart from the commit below, and
            // its result is not checked.
            removeRelationship(itemId)
            // The component is switched off before the tile list commit below, so a failed commit
            // still leaves it disabled.
            TileUtils.setTileServiceEnabledSetting(context, relationshipIndexToRemove, PackageManager.COMPONENT_ENABLED_STATE_DISABLED)

            // The commit covers only the tile array and the toggle key; the relation change was
            // already applied separately.
            val success = editor.commit()
            if (!success)
            {
                Log.wtf(logTag, "removeTile(" + itemId + "): editor.commit() ha fallado")
                return false
            }
            else
            {
                Log.d(logTag, "removeTile(" + itemId + ") OK")
                return true
            }

        } catch (exception: Exception)
        {
            Log.wtf(logTag, "removeTile(" + itemId + ") es imposible")
            exception.printStackTrace()
            return false
        }
    }


    /**
     * @return Lista de todos los tiles en memoria
     */
    fun getAllTiles () : ArrayList<TileDefinition>
    {
        // The list keeps the stored order, and entries that cannot be parsed are left out rather
        // than failing the call.
        val currentTiles = loadCurrentTiles()
        val tiles = ArrayList<TileDefinition>()
        val size = currentTiles.length()
        Log.d(logTag, "getAllTilesAsList() con tamaño de $size")
        if (size > 0)
        {
            for (i in 0..(currentTiles.length() - 1))
            {
                val element = currentTiles.getJSONObject(i)
                val parsedItem = getTileAsListItem(element)
                if (parsedItem != null) tiles.add(parsedItem)
            }
        }
        return tiles
    }

    /**
     * Devuelve el tile correspondiente al id dado
     * @return TileConfig o null
     */
    fun getTileById (id: Int) : JSONObject?
    {
        // The returned object comes from a freshly parsed array, so changing it affects nothing
        // stored until it is passed to saveTile.
        val currentTiles = loadCurrentTiles()
        try
        {
            for (i in 0..(currentTiles.length() - 1))
            {
                val element = currentTiles.getJSONObject(i)
                if (id == element.getInt(AppConstants.itemIdKey))
                {
                    // When ids repeat, the first match is returned.
                    return element
                }
            }
        } catch (exception: Exception)
        {
            Log.wtf(logTag, "getTileById($id) es imposible")
            exception.printStackTrace()
            return null
        }
        return null
    }


    /**
     * @return el TileConfig como ListItem o null si el objeto JSON no tiene el formato correcto
     * @param element objeto JSONObject con formato TileConfig
     */
    fun getTileAsListItem (element: JSONObject) : TileDefinition?
    {
        // Any missing key or wrong type in the tile or its actions makes the whole tile null, not
        // a partial definition.
        try
        {
            val activeState = element.getJSONObject(AppConstants.activeState)
            val inactiveState = element.getJSONObject(AppConstants.inactiveState)

            val activeActions = activeState.getJSONArray(AppConstants.actionsKey)
            val inactiveActions = inactiveState.getJSONArray(AppConstants.actionsKey)
            val activeActionsContainer = ArrayList<TileAction>()
            val inactiveActionsContainer = ArrayList<TileAction>()

            // Actions keep their stored order. Each one needs an item id field, an action id and a
            // config object.
            for (n in 0..(activeActions.length() - 1))
            {
                val currentAction = activeActions.getJSONObject(n)
                val itemId = currentAction.getInt(AppConstants.itemIdFieldKey)
                val actionId = currentAction.getInt(AppConstants.actionIdKey)
                val actionConfig = currentAction.getJSONObject(AppConstants.configKey)
                activeActionsContainer.add(TileAction(itemId, actionId, actionConfig))
            }
            for (n in 0..(inactiveActions.length() - 1))
            {
                val currentAction = inactiveActions.getJSONObject(n)
                val itemId = currentAction.getInt(AppConstants.itemIdFieldKey)
                val actionId = currentAction.getInt(AppConstants.actionIdKey)
                val actionConfig = currentAction.getJSONObject(AppConstants.configKey)
                inactiveActionsContainer.add(TileAction(itemId, actionId, actionConfig))
            }

            val activeStateLabel = activeState.getString(AppConstants.stateLabelKey)
            val activeStateIcon = activeState.getString(AppConstants.stateIconKey)
            val activeTileData = TileGroup(activeStateLabel, activeStateIcon, activeActionsContainer)

            val inactiveStateLabel = inactiveState.getString(AppConstants.stateLabelKey)
            val inactiveStateIcon = inactiveState.getString(AppConstants.stateIconKey)
            val inactiveTileData = TileGroup(inactiveStateLabel, inactiveStateIcon, inactiveActionsContainer)

            val itemId = element.getInt(AppConstants.itemIdKey)
            val tileName = element.getString(AppConstants.tileNameKey)
            val tileAutoCollapse = element.getBoolean(AppConstants.autoCollapseKey)

            // TileDefinition takes the inactive group before the active one.
            return TileDefinition(itemId, tileName, tileAutoCollapse, inactiveTileData, activeTileData)
        }
        catch (e: Exception)
        {
            Log.wtf(logTag, "getTileByIdAsListItem() es imposible")
            e.printStackTrace()
            return null
        }
    }

    // Works like loadCurrentTiles, but for the relations key.
    private fun loadRelationships () : JSONArray
    {
        val relationsString = when (preferences.contains(relationsKey))
        {
            true -> preferences.getString(relationsKey, "[]")
            false -> "[]"
        }
        return JSONArray(relationsString)
    }

    /**
     * Devuelve todas las relaciones creadas
     * @return lista de pares de relaciones <itemId, relationshipIndex>
     */
    fun getRelationships () : ArrayList<IntPair>
    {
        val currentRelationships = loadRelationships()
        val relationshipsContainer = ArrayList<IntPair>()

        val size = currentRelationships.length()
        for (i in 0..(currentRelationships.length() - 1))
        {
            val element = currentRelationships.getJSONObject(i)
            val itemId = element.getInt(AppConstants.itemIdLegacyKey)
            val index = element.getInt(AppConstants.tileIndexKey)
            relationshipsContainer.add(IntPair(itemId, index))
        }

        Log.d(logTag, "getTilesRelationships() devuelve ${relationshipsContainer.size} en lista, de $size" +
                " en JSON\n-----------------\n${currentRelationships}\n-----------------")

        return relationshipsContainer
    }

    /**
     * @return -1 si no existe
     * @param itemId id del tile cuya relación se busca
     */
    private fun getRelationshipIndex (itemId: Int) : Int
    {
        Log.d(logTag, "getRelationshipIndexForTileId($itemId)")
        val relationships = getRelationships()
        // The first relation for the tile wins; the result is -1 when none exists.
        for (each in relationships)
        {
            when (each.first == itemId)
            {
                true -> return each.second
                false -> {}
            }
        }
        return -1
    }


    /**
     * Crea una nueva relación
     * @return true si fue exitoso
     * @param tileIndex index del componente al que se asigna la relación
     * @param itemId id del tile a enlazar
     */
    private fun createRelationship (tileIndex: Int, itemId: Int) : Boolean
    {
        Log.d(logTag, "createOrUpdateTileRelationship($tileIndex, $itemId)")
        try
        {
            val currentRelationships = loadRelationships()
            val newRelationshipObject = JSONObject()
            val editor = preferences.edit()

            newRelationshipObject.put(AppConstants.tileIndexKey, tileIndex)
            newRelationshipObject.put(AppConstants.itemIdLegacyKey, itemId)

            currentRelationships.put(newRelationshipObject)

            editor.putString(relationsKey, currentRelationships.toString())
            editor.apply()
        }
        catch (exception: Exception)
        {
            Log.wtf(logTag, "createTileRelationship() imposible: ")
            exception.printStackTrace()
            return false
        }
        Log.d(logTag, "createTileRelationship() OK ")
        return true
    }

    /**
     * Elimina la relación del tile dado
     * @return true si fue exitoso
     * @param itemId id del tile cuya relación se elimina
     */
    private fun removeRelationship (itemId: Int) : Boolean
    {
        Log.d(logTag, "removeRelationship($itemId)")
        // This is kept only for the success log line.
        var result = ""
        try
        {
            val currentRelationships = loadRelationships()
            val editor = preferences.edit()
            var objectWasFound = false

            // Only the first relation for this tile is removed.
            for (i in 0..(currentRelationships.length() - 1))
            {
                val element = currentRelationships.getJSONObject(i)
                if (itemId == element.getInt(AppConstants.itemIdLegacyKey))
                {
                    currentRelationships.remove(i)
                    objectWasFound = true
                    break
                }
            }

            if (!objectWasFound)
            {
                Log.wtf(logTag, "removeTileRelationship() imposible porque el objeto a remover no fue encontrado")
                return false
            }

            editor.putString(relationsKey, currentRelationships.toString())
            editor.apply()
            result = currentRelationships.toString()
        }
        catch (exception: Exception)
        {
            Log.wtf(logTag, "removeTileRelationship() imposible: ")
            exception.printStackTrace()
            return false
        }
        Log.d(logTag, "removeTileRelationship() OK con nuevo JSON:\n-----------------\n" + result + "\n-----------------")
        return true
    }

    /**
     * Borra todas las relaciones, deshabilita todos los componentes y vuelve a asignar uno a cada tile guardado
     * @return true si fue exitoso
     */
    fun rebuildTiles () : Boolean
    {
        Log.i(logTag, "rebuildTiles()")
        try
        {
            val editor = preferences.edit()
            // apply() updates the in-memory value at once, so the slot searches below start from
            // an empty relation list.
            editor.putString(relationsKey, "[]")
            editor.apply()
            Log.i(logTag, "rebuildTiles(): Todas las relaciones han sido eliminadas")

            val max = AppConstants.maxTiles
            if (max > 0)
            {
                // Components are numbered 1 to maxTiles. All of them are switched off before the
                // saved tiles re-enable their own.
                for (i in 1..max)
                {
                    Log.i(logTag, "rebuildTiles(): Deshabilitando componente con index=" + i)
                    TileUtils.setTileServiceEnabledSetting(context, i, PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
                }
            }

            // Tiles take slots in stored order: with three saved tiles and no relations they get
            // slots 1, 2 and 3. This works because each relation is visible before the next
            // search.
            for (tile in getAllTiles())
            {
                val indexToUse = getFirstAvailableIndex()
                Log.i(logTag, "rebuildTiles(): Añadiendo tile con id=${tile.id} al index=$indexToUse")
                // The result is not checked, so the component is enabled even if the relation
                // could not be stored.
                createRelationship(indexToUse, tile.id)
                TileUtils.setTileServiceEnabledSetting(context, indexToUse, PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
            }
        }
        catch (exception: Exception)
        {
            Log.wtf(logTag, "rebuildTiles(): Imposible reconstruir los tiles")
            exception.printStackTrace()
            return false
        }

        // The relations key was just written, so the fallback string only matters if it is
        // missing; the value is used only for logging.
        val newRelations = preferences.getString(relationsKey, "[PLACEHOLDER]")
        Log.d(logTag, "rebuildTiles() completado con nuevo JSON de relaciones:\n-----------------\n" +
                newRelations + "\n-----------------")
        return true
    }


    /**
     * @return primer tileIndex disponible en la lista de relaciones
     */
    private fun getFirstAvailableIndex () : Int
    {
        // Slots run from 1 to maxTiles while the array is 0-based, hence the -1 and +1. Example:
        // maxTiles 5 with relations at 1 and 2 gives [false, false, true, true, true] and
        // returns 3. With no relations, or with every slot taken, it returns 1.
        val maxIndex = AppConstants.maxTiles
        val relations = getRelationships()
        // Each slot starts as free, with array position i standing for slot i + 1.
        val arrayOfIndeces = BooleanArray(maxIndex, {_ -> true})     // inicializar a true y reemplazar a false si la relación para ese index existe

        if (relations.size > 0)
        {
            for (relation in relations)   // iterar sobre las relaciones
            {
                // A stored index of 0 or above maxTiles falls outside the array and throws here.
                val tileIndex = relation.second - 1
                arrayOfIndeces[tileIndex] = false
                Log.d(logTag, "getFirstAvailableTileIndex() deshabilita indice $tileIndex porque está ocupado")
            }
            // ahora iterar sobre el array para ver qué index está libre
            for (i in 0..(arrayOfIndeces.size - 1))
            {
                if (arrayOfIndeces[i] == true)
                {
                    val result = i + 1
                    Log.d(logTag, "getFirstAvailableTileIndex() devuelve $result")
                    return result
                }
            }
        }

        Log.d(logTag, "getFirstAvailableTileIndex() devuelve 1")
        return 1
    }



    // These are shared by every TileStorage instance. They name the stored preference entries, so
    // changing a key leaves existing data unread.
    companion object TileStorageCompanion
    {
        private var tilesKey = "user_tiles"
        private var relationsKey = "tile_relation"
        private val tileRequestCode = 137
    }

}
