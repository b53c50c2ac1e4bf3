package obvalio.gui;

import static obvalio.core.TetradConstants.*;

import java.awt.Frame;

import org.jscience.physics.units.SI;

import obvalio.legacy.grid.CellXYZ;
import obvalio.legacy.grid.GridShiftZ;
import obvalio.model.ModelMgr;
import obvalio.value.EditValue;
import obvalio.value.Value;
import obvalio.value.ValueConst;
import obvalio.value.ValueUtil;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.ConstantUnitSrc;

/**
 * Set Top and Bottom: the model's top and bottom surfaces as elevations (z up, as ModelMgr keeps
 * them; a TETRAD depth d is the elevation -d). OK stores both and makes inactive every cell whose
 * centre lies above the top or below the bottom; a surface from a file is first extended to the
 * grid. Without a grid both are only stored.
 */
@SuppressWarnings("serial")
public class TopBotDialogTetrad extends TetradPropsDialog {
	private static final int TYPES = EditValue.TYPE_CONST | EditValue.TYPE_LINEAR2D | EditValue.TYPE_CONTOUR2D;
	private final EditValue d_top = new EditValue("Top", TYPES, new ConstantUnitSrc(SI.METER), SI.METER);
	private final EditValue d_bottom = new EditValue("Bottom", TYPES, new ConstantUnitSrc(SI.METER), SI.METER);
	private Value d_topExt, d_botExt;

	public TopBotDialogTetrad(Frame owner, TetradDoc doc) {
		super(owner, doc, "Set Top and Bottom");
		GridShiftZ g = (GridShiftZ) doc.getLegacyGrid();
		ModelMgr mgr = doc.getModelMgr();
		double top = Double.MAX_VALUE, bot = -Double.MAX_VALUE;
		for (int id = 1; g != null && id <= g.getNumCells(); id++) {
			CellXYZ c = g.getCell(id);
			top = Math.min(top, c.getX3() - c.getDZ() / 2);
			bot = Math.max(bot, c.getX3() + c.getDZ() / 2);
		}
		d_top.setValue(mgr.getTop() != null ? mgr.getTop() : new ValueConst(g == null ? 0 : -top));
		d_bottom.setValue(mgr.getBottom() != null ? mgr.getBottom() : new ValueConst(g == null ? 0 : -bot));
		GridBagUtil.add(getDialogPane(), new guiLabel("Top elevation:"), 0, 0, 1, 1, 2, 0, 2, 6);
		GridBagUtil.add(getDialogPane(), d_top, 1, 0, 1, 1, 2, 0, 2, 0, 2, 1, 0);
		GridBagUtil.add(getDialogPane(), new guiLabel("Bottom elevation:"), 0, 1, 1, 1, 2, 0, 2, 6);
		GridBagUtil.add(getDialogPane(), d_bottom, 1, 1, 1, 1, 2, 0, 2, 0, 2, 1, 0);
	}

	@Override
	protected boolean validateMore() {
		if (!d_top.validateData(true, true) || !d_bottom.validateData(true, true)) return false;
		GridShiftZ g = (GridShiftZ) d_doc.getLegacyGrid();
		d_topExt = extend(g, d_top.getValue());
		d_botExt = extend(g, d_bottom.getValue());
		String msg = d_topExt == null || d_botExt == null ? "The surface can't be extended to the grid." : null;
		for (int id = 1; msg == null && g != null && id <= g.getNumCells(); id++) {
			CellXYZ c = g.getCell(id);
			if (!(d_topExt.getValue(c.getX1(), c.getX2()) > d_botExt.getValue(c.getX1(), c.getX2())))
				msg = "The top must lie above the bottom over the whole grid.";
		}
		if (msg == null) return true;
		showInvalidEntryMessage(this, msg);
		return false;
	}

	private static Value extend(GridShiftZ g, Value v) {
		return v == null || g == null ? v : ValueUtil.extendBoundary(v, g.getMinX(), g.getMinY(), g.getMaxX(), g.getMaxY());
	}

	@Override
	protected void apply() {
		apply(d_doc, d_topExt, d_botExt);
	}

	/**
	 * Extends the surfaces (elevations) to the grid, stores them as the model's top and bottom and
	 * makes inactive each cell whose centre (elevation -depth) is above the top or below the
	 * bottom; other cells keep their flag. Returns the number of cells made inactive.
	 */
	public static int apply(TetradDoc doc, Value top, Value bottom) {
		GridShiftZ g = (GridShiftZ) doc.getLegacyGrid();
		top = extend(g, top);
		bottom = extend(g, bottom);
		doc.getModelMgr().setTopBottom(top, bottom);
		int n = 0;
		for (int id = 1; g != null && id <= g.getNumCells(); id++) {
			CellXYZ c = g.getCell(id);
			double z = -c.getX3();
			if (z > top.getValue(c.getX1(), c.getX2()) || z < bottom.getValue(c.getX1(), c.getX2())) {
				setACTIVE(c.getAttributes(), 0);
				n++;
			}
		}
		return n;
	}
}
