/*
 * One notification entry; only isRead is mutable, so read state changes in place.
 */
package com.quadatia.launcher3ds.model

data class NotificationItem(
    val id: String,
    val title: String,
    val sender: String,
    val dateStr: String,
    val body: String,
    val isSpotPass: Boolean = true,
    var isRead: Boolean = false
)
