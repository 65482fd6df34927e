package com.quadatia.launcher3ds

import com.quadatia.launcher3ds.model.GridSlotItem

// Sort key: the item's effective platform.
internal object CandidateGamePlatformKey : (GridSlotItem) -> Comparable<*>? {

    /**
     * Returns the platform itself, so ordering follows that type's own comparison.
     */
    override fun invoke(it: GridSlotItem): Comparable<*>? {
        return it.effectivePlatform
    }
}
