/*
 * Six entry kinds, from the N3DS and NDS platforms to EMPTY.
 */
package com.quadatia.launcher3ds.model

enum class PlatformType {
    N3DS,
    NDS,
    ANDROID_APP,
    FOLDER,
    BADGE,
    EMPTY
}
