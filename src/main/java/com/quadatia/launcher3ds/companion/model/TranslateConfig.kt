package com.quadatia.launcher3ds.companion.model

/**
 * 剧情翻译标签页配置（当前没有可调参数）
 */
class TranslateConfig
