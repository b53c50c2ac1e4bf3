/*
 * Builds an iTOUGH2 document on a single-layer 4 x 4 rectangular mesh, changes two computation
 * settings, and adds one parameter entry and one observation entry. Each iTOUGHData.set takes a
 * key, a value and the path of blocks the key sits under. Entries are filled on their own
 * Attributes and then attached to the document as ENTRIES lists. The file is written by running
 * WRITE_ITOUGH2_FILE on the event thread, with Gui.chooseLater supplying the target file, and its
 * whole text is compared. The write is then repeated after changing the PVM host list.
 */
package obvalio.itough;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvalio.Gui;
import obvalio.core.Attributes;
import obvalio.gui.ActionsTough;
import obvalio.gui.ObvaLio;
import obvalio.gui.ObvaLioOptions;
import obvalio.mesh.IMesh;
import obvalio.mesh.MeshRect;
import obvalio.value.Value;
import obvalio.value.ValueConst;

class iTOUGH2InputFileTest {
	@TempDir
	Path dir;

	@Test
	void writesTheSettingsThatDifferFromTheDefaultsAndTheElementNames() throws Exception {
		ObvaLio app = Gui.edt(() -> new ObvaLio(ObvaLioOptions.ITOUGH2));
		iTOUGHDoc doc = (iTOUGHDoc) app.getDocument();
		// Four columns by four rows in one layer gives 16 cells, with ids 0..15.
		IMesh mesh = new MeshRect(new double[] {0, 1, 2, 3, 4}, new double[] {0, 1, 2, 3, 4},
				new Value[] {new ValueConst(-1), new ValueConst(0)});
		doc.setMesh(mesh);
		iTOUGHData d = doc.getITOUGHData();
		// two settings changed
		d.set("iTOUGH.SIMULATION_mtough2", 50, "iTOUGH.COMPUTATION", "iTOUGH.CONVERGE");
		d.set("iTOUGH.LEVENBERG", 0.01, "iTOUGH.COMPUTATION", "iTOUGH.CONVERGE");
		// a permeability parameter of a material, a pressure observation at two elements
		Attributes sand = new Attributes();
		sand.add("TOUGH_MATNAME", "SAND1");
		Attributes pa = new Attributes(), oa = new Attributes();
		// Each set on p is stored in pa, which later becomes the single PARAMETER entry; the same
		// holds for o and oa.
		iTOUGHData p = new iTOUGHData(pa);
		p.set("iTOUGH.type", "iTOUGH.ABSOLUTE");
		p.set("iTOUGH.name", "perm");
		p.set("iTOUGH.GUESS", -12.0, "iTOUGH.ABSOLUTE");
		p.set("iTOUGH.MATERIAL_mats", List.of(sand), "iTOUGH.ABSOLUTE", "iTOUGH.MATERIAL");
		p.set("iTOUGH.LOGARITHM", true, "iTOUGH.ABSOLUTE", "iTOUGH.MATERIAL");
		iTOUGHData o = new iTOUGHData(oa);
		o.set("iTOUGH.type", "iTOUGH.PRESSURE");
		o.set("iTOUGH.name", "well");
		o.set("iTOUGH.type2", "iTOUGH.ELEMENT", "iTOUGH.PRESSURE");
		// Cells 1 and 12 are written as the element names ____1 and ___12.
		o.set("iTOUGH.FLOW_cells", List.of(doc.getAttributes(mesh.getCell(1)), doc.getAttributes(mesh.getCell(12))), "iTOUGH.PRESSURE");
		// A DATA value of false is written as NO DATA.
		o.set("iTOUGH.DATA", false, "iTOUGH.PRESSURE", "iTOUGH.ELEMENT");
		d.set(iTOUGHData.ENTRIES, List.of(pa), "iTOUGH.PARAMETER");
		d.set(iTOUGHData.ENTRIES, List.of(oa), "iTOUGH.OBSERVATION");

		assertTrue(ActionsTough.WRITE_ITOUGH2_FILE.isEnabled());
		File f = dir.resolve("model.in").toFile();
		// Gives f as the file that the action's file chooser returns, so no dialog waits for
		// input.
		Gui.chooseLater(f);
		Gui.edt(() -> {ActionsTough.WRITE_ITOUGH2_FILE.actionPerformed(null); return null;});
		// Each block opens with >, nested one level deeper per >, and closes with a matching <
		// line; parameter and observation blocks come before computation.
		assertEquals(String.join(System.lineSeparator(),
				"> PARAMETER",
				"  >> ABSOLUTE",
				"     >>> MATERIAL: SAND1",
				"         >>>> ANNOTATION: perm",
				"         >>>> LOGARITHM",
				"         <<<< ",
				"     <<< ",
				"  >> GUESS: -12.0",
				"  << ",
				"< ",
				"> OBSERVATION",
				"  >> PRESSURE",
				"     >>> ELEMENT: ____1, ___12",
				"         >>>> ANNOTATION: well",
				"         >>>> NO DATA",
				"         <<<< ",
				"     <<< ",
				"  << ",
				"< ",
				"> COMPUTATION",
				"  >> CONVERGE",
				"     >>> SIMULATION: 50",
				"     >>> LEVENBERG: 0.01",
				"     <<< ",
				"  << ",
				"< ",
				""), Files.readString(f.toPath()));
		assertNotNull(doc.getGlobalAttributes().get("iTOUGH.COMPUTATION"), "the settings are kept in the document's attributes");

		// PVM hosts separated by several spaces: one line a host, and none when there are none
		String[] option = {"iTOUGH.COMPUTATION", "iTOUGH.OPTION"};
		d.set("iTOUGH.PVM", true, option);
		// Leading, trailing and doubled spaces still give two hosts, written as HOST1PVM a and
		// HOST2PVM b.
		d.set("iTOUGH.PVM_hosts", " a  b ", option);
		Gui.chooseLater(f);
		Gui.edt(() -> {ActionsTough.WRITE_ITOUGH2_FILE.actionPerformed(null); return null;});
		String text = Files.readString(f.toPath());
		assertTrue(text.contains("PVM: 2 processors" + System.lineSeparator() + "         HOST1PVM a" + System.lineSeparator()
				+ "         HOST2PVM b" + System.lineSeparator() + "     <<<"), text);
		// An empty host list gives 0 processors and no host lines.
		d.set("iTOUGH.PVM_hosts", "", option);
		Gui.chooseLater(f);
		Gui.edt(() -> {ActionsTough.WRITE_ITOUGH2_FILE.actionPerformed(null); return null;});
		assertTrue(Files.readString(f.toPath()).contains("PVM: 0 processors" + System.lineSeparator() + "     <<<"));
	}
}
