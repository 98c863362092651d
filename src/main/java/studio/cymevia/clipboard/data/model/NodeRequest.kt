/*
 * Node request body whose snake_case property names are its JSON keys.
 */
package studio.cymevia.clipboard.data.model

import studio.cymevia.clipboard.ClipParam

data class NodeRequest(
        val token: String,
        val platform: String = ClipParam.PLATFORM,
        val is_enable: Boolean = true)
