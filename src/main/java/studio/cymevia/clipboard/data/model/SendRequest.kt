/*
 * Request body that sends one file from one node to the listed node tokens.
 */
package studio.cymevia.clipboard.data.model

data class SendRequest(
        val from_node_token: String,
        val to_node_tokens: List<String>,
        val file_id: String,
        val file_type: String
)
