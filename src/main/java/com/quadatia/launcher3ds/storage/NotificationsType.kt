/*
 * Gson type token for reading a List<NotificationItem> from JSON.
 */
package com.quadatia.launcher3ds.storage

import com.quadatia.launcher3ds.model.NotificationItem
import com.google.gson.reflect.TypeToken

class NotificationsType internal constructor() : TypeToken<List<NotificationItem>>()
