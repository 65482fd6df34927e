/*
 * Storage a scan covers; each constant has an id plus Chinese title, short label and description.
 */
package com.quadatia.launcher3ds.model

/**
 * title and shortLabel hold identical text in all three constants.
 */
enum class ScanStorageScope(val id: String, val title: String, val shortLabel: String, val desc: String) {
    BOTH("both", "两者同时", "两者同时", "同时扫描内部闪存与外置TF卡中的 ROM 与天马G媒体包"),
    INTERNAL_ONLY("internal_only", "仅内部存储", "仅内部存储", "仅扫描掌机内置存储闪存 (/storage/emulated/0)"),
    SDCARD_ONLY("sdcard_only", "仅外置TF卡", "仅外置TF卡", "仅扫描外置 TF / MicroSD 扩展卡")
}
