package `in`.torvara.mobirecover.companion

import java.io.File
import java.util.Locale
import org.json.JSONObject

/**
 * Writes the agent manifest (`agent.json`) into the export dir: agent id,
 * protocol, version, session, overall state and per-category status/count.
 * Atomic (tmp + rename) so a reader never sees torn JSON.
 */
object AgentManifest {
    const val FILE = "agent.json"
    const val AGENT = "MRP-Agent"
    /** Manifest/protocol schema version. */
    const val PROTOCOL = 1

    /**
     * @param session the session token to echo; written as JSON null when absent.
     * @param state "running" while populating, "complete" or "failed" when done.
     */
    fun write(
        dir: File,
        agentVersion: String,
        session: String?,
        state: String,
        ui: ExportState.Ui,
    ) {
        val cats = JSONObject()
        for (c in ui.categories) {
            cats.put(
                c.key,
                JSONObject()
                    .put("status", c.status.name.lowercase(Locale.ROOT))
                    .put("count", c.count ?: JSONObject.NULL),
            )
        }
        val obj = JSONObject()
            .put("agent", AGENT)
            .put("protocol", PROTOCOL)
            .put("agentVersion", agentVersion)
            .put("session", session ?: JSONObject.NULL)
            .put("state", state)
            .put("updatedMs", System.currentTimeMillis())
            .put("categories", cats)

        // The temp file sits in the same directory as the target, so the rename never crosses
        // filesystems.
        val tmp = File(dir, "$FILE.tmp")
        tmp.writeText(obj.toString(2))
        // If the rename fails, the manifest is written in place, without the temp-file rename, and
        // the leftover temp file is removed.
        if (!tmp.renameTo(File(dir, FILE))) {
            // Rename failed: fall back to a direct write.
            File(dir, FILE).writeText(obj.toString(2))
            tmp.delete()
        }
    }
}
