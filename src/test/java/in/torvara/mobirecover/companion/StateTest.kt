/*
 * Tests the two state holders without a screen: PcLink.update, which turns a broadcast intent into
 * its Ui value, and ExportState's parse, want, start, set and finish. Each test starts from
 * resetState, because both objects keep their values across tests. Results are read from the
 * current value of their ui flows.
 */
package `in`.torvara.mobirecover.companion

import android.content.Intent
import `in`.torvara.mobirecover.companion.ExportState.Category
import `in`.torvara.mobirecover.companion.ExportState.Phase
import `in`.torvara.mobirecover.companion.ExportState.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StateTest {

    @Before
    fun reset() = resetState()

    /**
     * The percent can go in as an Int or a String, so that update sees both extra types. A null
     * state, stage or percent is put as a null extra.
     */
    private fun pc(state: String?, pct: Any? = null, stage: String? = null) = PcLink.update(
        Intent(PcLink.ACTION).putExtra(PcLink.EXTRA_STATE, state).putExtra(PcLink.EXTRA_STAGE, stage).apply {
            if (pct is Int) putExtra(PcLink.EXTRA_PCT, pct) else putExtra(PcLink.EXTRA_PCT, pct as String?)
        },
    )

    @Test
    fun `PcLink takes the four states, the percent as a string or an int, clamped, and cuts the stage`() {
        pc("READY")
        // The state matches regardless of case, and with no percent the value is 0.
        assertEquals(PcLink.State.Ready to 0, PcLink.ui.value.state to PcLink.ui.value.pct)
        pc("scanning", "40", "x".repeat(100))
        // The timestamp is copied from the value itself, so the check covers state, percent and
        // the 100-character stage cut to 80.
        assertEquals(PcLink.Ui(PcLink.State.Scanning, 40, "x".repeat(80), PcLink.ui.value.at), PcLink.ui.value)
        pc("saving", 150)
        // 150 is clamped to 100, and below, -5 is clamped to 0.
        assertEquals(PcLink.State.Saving to 100, PcLink.ui.value.state to PcLink.ui.value.pct)
        pc("done", "-5")
        assertEquals(PcLink.State.Done to 0, PcLink.ui.value.state to PcLink.ui.value.pct)
        assertEquals(true, PcLink.ui.value.fresh)
    }

    @Test
    fun `PcLink keeps the last state for a missing or unknown state`() {
        pc("scanning", "abc", "Photos")
        val last = PcLink.ui.value
        // A percent that doesn't parse reads as 0.
        assertEquals(0, last.pct)
        pc(null, 50)
        pc("paused", 50)
        PcLink.update(null)
        // assertSame: no state, an unknown state or no intent at all each leave the very same
        // value, not a copy with a new time.
        assertSame(last, PcLink.ui.value)
    }

    @Test
    fun `parse keeps the known keys in canonical order`() {
        assertNull(ExportState.parse(null))
        // Keys are trimmed and lowercased, the repeated and the unknown key are dropped, and calls
        // comes before sms.
        assertEquals(listOf("calls", "sms"), ExportState.parse(" SMS,calls,sms,foo"))
        // Unknown keys alone give an empty list, while null input gives null.
        assertEquals(emptyList<String>(), ExportState.parse("foo,"))
    }

    @Test
    fun `want resets idle rows, and only the selection while running`() {
        ExportState.want(listOf("sms", "media"))
        // While idle, want replaces the rows with new ones in their default state.
        assertEquals(ExportState.Ui(Phase.Idle, listOf(Category("sms"), Category("media"))), ExportState.ui.value)
        ExportState.start()
        ExportState.set("sms", Status.Done, 3)
        // While running, want only records the selection: the rows keep sms with its count of 3,
        // and media.
        ExportState.want(listOf("contacts"))
        assertEquals(listOf("contacts"), ExportState.wanted)
        assertEquals(listOf(Category("sms", Status.Done, 3), Category("media")), ExportState.ui.value.categories)
        ExportState.start()
        // The next start builds Running-phase rows from the recorded selection.
        assertEquals(ExportState.Ui(Phase.Running, listOf(Category("contacts"))), ExportState.ui.value)
    }

    @Test
    fun `set, finish and finished`() {
        ExportState.want(ExportState.KEYS)
        ExportState.start()
        ExportState.set("sms", Status.Done, 2)
        ExportState.set("mms", Status.Skipped)
        ExportState.set("calls", Status.Failed)
        ExportState.set("contacts", Status.Running)
        // A key outside the rows is ignored.
        ExportState.set("nope", Status.Done, 1)
        ExportState.set("calendar", Status.Done, 4)
        ExportState.set("calendar", Status.Done)
        val rows = ExportState.ui.value.categories
        // A set without a count clears the earlier 4.
        assertEquals(listOf(Category("calendar", Status.Done)), rows.filter { it.key == "calendar" })
        // finished counts the Done, Skipped and Failed rows (sms, mms, calls and calendar);
        // contacts, which is Running, is not counted.
        assertEquals(4, ExportState.ui.value.finished)
        ExportState.finish(true)
        // finish(true) gives Failed and keeps the rows, and a later finish(false) still gives
        // Done.
        assertEquals(ExportState.Ui(Phase.Failed, rows), ExportState.ui.value)
        ExportState.finish(false)
        assertEquals(Phase.Done, ExportState.ui.value.phase)
    }
}
