/*
 * Bundles four text fields, a product code, an icon cache path and two integer color values into
 * one immutable value with generated equality and copy.
 */
package com.quadatia.launcher3ds.parser

data class ParsedRomMetadata(
    val title: String,
    val subtitle: String,
    val publisher: String,
    val productCode: String,
    val iconCachePath: String,
    val primaryColor: Int,
    val secondaryColor: Int
)
