package studio.cymevia.clipboard.data.model

/**
 * The snake_case property names become the JSON keys when serialized by field name.
 */
data class NodeRequest(
        val token: String,
        val platform: String = "Android",
        val is_enable: Boolean = true)
