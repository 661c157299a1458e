package com.torravik.cubiio2.editor

import androidx.recyclerview.widget.RecyclerView
import com.torravik.cubiio2.R
import com.torravik.cubiio2.start.AppDriver
import com.torravik.cubiio2.start.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.engraver.EngraverStandIn

/** The editor and the engraver: laser outline preview, upload of the layers. */
@RunWith(RobolectricTestRunner::class)
class EditorMachineTest {
    @get:Rule val folder = TemporaryFolder()
    private val standIns = StandIns.start(200)
    /**
     * Set only by the test that swaps in an engraver with other firmware and model.
     */
    private var other: EngraverStandIn? = null

    @After fun stop() { standIns.stop(); other?.stop() }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the outline is traced from the layer's drawn pixels
    fun laserOutlinePreviewOfALayer() {
        val d = openFreshTask()
        d.act("click imgShape"); d.act("click imgRoundRectangle")
        d.act("click recyclerviewVector#0/layoutMore")
        d.act("click btnLaserPreview")
        // With no machine connected, the preview only shows a toast.
        assertEquals(d.text(R.string.workspace_convert_need_connect_first_msg), d.lastToast())
        // connect from the machine list of the settings screen
        d.act("click txtMachineNameInWorkspace")
        d.waitUntil { d.screen() == "settingPageFragment" && d.shown("swipeRefreshLayout") }
        // A pull-to-refresh starts a new scan of the settings screen's machine list.
        scanUntilListed(d, R.id.recyclerviewSettingCubiio2s) { d.act("pull swipeRefreshLayout") }
        d.act("click recyclerviewSettingCubiio2s#0")
        d.act("back")
        d.waitUntil { d.editorShown() }
        d.act("click recyclerviewVector#0/layoutMore")
        d.act("click btnLaserPreview")
        val name = d.vectors[0].layerName
        d.waitUntil { standIns.engraver.previews.isNotEmpty() && !d.shown("layoutCalculating") }
        // The preview file is named after the layer plus "_pre.cub", e.g. Vector_0_pre.cub for a
        // layer named Vector_0.
        assertTrue(standIns.engraver.uploads.containsKey("${name}_pre.cub"))
        assertTrue(standIns.engraver.previews.single().contains("${name}_pre.cub"))
        assertEquals(d.text(R.string.engrave_laser_preview), d.lastToast())
        d.act("click layoutNext") // the preview's files are not counted against the layers'
        d.waitUntil(10000) { d.screen() == "engravingFragment" }
    }

    /**
     * A list with no adapter yet counts as empty.
     */
    private fun listed(d: AppDriver, id: Int) = (d.activity.findViewById<RecyclerView>(id).adapter?.itemCount ?: 0) > 0

    /** The scan may miss the engraver on a busy machine (its answer has 0.5 s): the user searches again. */
    private fun scanUntilListed(d: AppDriver, list: Int, scan: () -> Unit) {
        // There are up to three scans, each watched for 7 s in 100 ms steps. The helper returns as
        // soon as the list has a row, and fails only after all three come up empty.
        repeat(3) {
            scan()
            val end = System.currentTimeMillis() + 7000
            while (System.currentTimeMillis() < end) { if (listed(d, list)) return; d.settle(100) }
        }
        error("the scan found no engraver")
    }

    private fun connectFromTheEditor(d: AppDriver) {
        scanUntilListed(d, R.id.recyclerviewCubiio2List) {
            // A search popup still open from an earlier try is closed before Next starts a new
            // one.
            if (d.shown("layoutPopUpSearchInWorkspace")) d.act("click txtCancelSearch")
            d.act("click layoutNext")
        }
        // Choosing the first machine connects, after which the editor goes on to upload the
        // layers.
        d.act("click recyclerviewCubiio2List#0")
    }

    @Test
    fun uploadTheLayersAndGoToTheEngravingScreen() {
        val d = openFreshTask()
        d.act("click imgShape"); d.act("click imgRoundRectangle")
        d.addPicture(folder.newFile("pic.png"))
        // The text layer joins the grayscale list, as the picture does.
        d.act("click imgType"); d.act("type edtxtType Hi"); d.act("click imgTypeDone")
        // The vectors come first, so the names are ordered square, picture, text.
        val names = (d.vectors + d.grayscale).map { it.layerName }
        connectFromTheEditor(d)
        d.waitUntil(10000) { d.screen() == "engravingFragment" }
        // The vector layer goes up as .cub and both grayscale layers go up as .bmp, with no other
        // files.
        assertEquals(setOf("${names[0]}.cub", "${names[1]}.bmp", "${names[2]}.bmp"), standIns.engraver.uploads.keys)
    }

    @Test
    fun uploadRefusesSvgOnOldFirmwareAndA3OnAnotherModel() {
        standIns.engraver.stop()
        // A replacement engraver at the same address reports firmware 1.0.0 and model PL-02A.
        other = EngraverStandIn(StandIns.ENGRAVER_ADDRESS, fwVersion = "1.0.0", model = "PL-02A").apply { start() }
        val d = openFreshTask()
        val svg = folder.newFile("art.svg").apply { writeText("<svg width=\"100\" height=\"60\">\n<rect x=\"10\" y=\"10\" width=\"30\" height=\"20\"/>\n</svg>\n") }
        d.act("click imgDrive"); d.pick(svg)
        d.waitUntil { d.vectors.size == 1 && !d.shown("layoutLoading") }
        // The canvas size control is clicked; the test then expects the upload to be refused with
        // the not-A3 message for this model.
        d.act("click imgA4")
        connectFromTheEditor(d)
        d.waitUntil { ShadowToast.showedToast(d.text(R.string.workspace_model_not_a3)) }
        // The SVG layer also brings the firmware-too-low refusal.
        assertTrue(ShadowToast.showedToast(d.text(R.string.workspace_fw_ver_too_low)))
        d.settle(300)
        // After the refusals nothing is uploaded and the editor stays on screen.
        assertTrue(other!!.uploads.isEmpty() && d.screen() == "workSpaceFragment")
    }
}
