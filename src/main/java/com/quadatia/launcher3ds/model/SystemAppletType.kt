/*
 * Built-in applets, each with a Chinese title, a subtitle and an ARGB accent color parsed by
 * Color.parseColor when the enum loads.
 */
package com.quadatia.launcher3ds.model

import android.graphics.Color

/**
 * accentColor is not unique: GAME_DESCRIPTION and FRIEND_LIST both parse #FF6B00, so it cannot
 * identify an applet.
 */
enum class SystemAppletType(val title: String, val subtitle: String, val accentColor: Int) {
    /**
     * NONE is the only constant with an empty title and subtitle.
     */
    NONE("", "", Color.parseColor("#00A8E8")),
    HOME_SETTINGS("HOME 菜单设置", "更改主题、扫描游戏、上下屏互换与模拟器设置", Color.parseColor("#5C6B73")),
    GAME_NOTES("游戏笔记", "边玩游戏边记录攻略与双屏彩色手写涂鸦", Color.parseColor("#F58220")),
    GAME_DESCRIPTION("游戏介绍", "在副屏查阅当前选中游戏的官方背景剧情、玩法说明与图文攻略", Color.parseColor("#FF6B00")),
    FRIEND_LIST("好友列表", "查看您的 Mii 名片、Friend Code 与正在游玩状态", Color.parseColor("#FF6B00")),
    NOTIFICATIONS("通知列表", "查看不知不觉通信 (SpotPass) 与擦肩通信通知", Color.parseColor("#18B858")),
    BROWSER("互联网浏览器", "在双屏上随时查阅游戏百科与金手指资料", Color.parseColor("#1D84E6")),
    MIIVERSE("桌面徽章屋", "管理 3DS 桌面装饰徽章与手绘心情贴纸", Color.parseColor("#56C428")),
    VIDEO_FILTER_SETTINGS("滤镜与设置", "实时切换上屏预览视频滤镜、3DS 主题配色与系统设置", Color.parseColor("#6366F1")),
    GAME_LIBRARY("游戏库与平台", "配置各个模拟器平台关联、默认模拟器与 ROM 路径", Color.parseColor("#0284C7"))
}
