/*
 * Holds one editable friend profile. Every property has a default, so a no-argument constructor
 * yields a complete profile that is marked online.
 */
package com.quadatia.launcher3ds.model

import android.graphics.Color

data class FriendProfile(
    var miiName: String = "Nova 玩家",
    var friendCode: String = "2026 - 0330 - 8899",
    var statusMessage: String = "正在双屏掌机重温 3DS 经典！",
    var favoriteGame: String = "塞尔达传说：时之笛 3D",
    var miiShirtColor: Int = Color.parseColor("#E60012"), // 默认为红色
    var isOnline: Boolean = true
)
