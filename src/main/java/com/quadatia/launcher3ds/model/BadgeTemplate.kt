package com.quadatia.launcher3ds.model

/**
 * 徽章模板
 */
data class BadgeTemplate(
    val id: String,
    val name: String,
    val category: String,
    val primaryColor: Int,
    val accentColor: Int,
    val symbol: String
)
