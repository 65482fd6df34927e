package com.quadatia.launcher3ds.companion.model

/**
 * DeepSeek / OpenAI 兼容聊天接口配置
 */
data class AiChatConfig(
    var apiKey: String = "",
    var baseUrl: String = "https://api.deepseek.com",
    var modelName: String = "deepseek-chat",
    var temperature: Float = 0.7f,
    var systemPrompt: String = ""
)
