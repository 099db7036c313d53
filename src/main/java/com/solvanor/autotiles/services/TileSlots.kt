package com.solvanor.autotiles.services

import android.service.quicksettings.TileService

/**
 * One numbered Quick Settings tile component. Each hands its TileService calls, with its tile, to a
 * TileRunner made with its index; TileStorage enables the slots that stored tiles claim.
 */
abstract class TileSlot(index: Int) : TileService() {
    private val runner = TileRunner(index, this)

    override fun onCreate() {
        super.onCreate()
        runner.onCreate(qsTile)
    }

    override fun onTileAdded() {
        super.onTileAdded()
        runner.onTileAdded(qsTile)
    }

    override fun onTileRemoved() {
        super.onTileRemoved()
        runner.onTileRemoved(qsTile)
    }

    override fun onStartListening() {
        super.onStartListening()
        runner.onStartListening(qsTile)
    }

    override fun onStopListening() {
        super.onStopListening()
        runner.onStopListening(qsTile)
    }

    override fun onClick() {
        super.onClick()
        runner.onClick(qsTile)
    }
}

class Tile1 : TileSlot(1)
class Tile2 : TileSlot(2)
class Tile3 : TileSlot(3)
class Tile4 : TileSlot(4)
class Tile5 : TileSlot(5)
class Tile6 : TileSlot(6)
class Tile7 : TileSlot(7)
class Tile8 : TileSlot(8)
class Tile9 : TileSlot(9)
class Tile10 : TileSlot(10)
class Tile11 : TileSlot(11)
class Tile12 : TileSlot(12)
class Tile13 : TileSlot(13)
class Tile14 : TileSlot(14)
class Tile15 : TileSlot(15)
class Tile16 : TileSlot(16)
class Tile17 : TileSlot(17)
class Tile18 : TileSlot(18)
class Tile19 : TileSlot(19)
class Tile20 : TileSlot(20)
