package obvalio.core;

import obvalio.legacy.nmt.AttributeSet;
import obvalio.legacy.value.Value;

/**
 * The keys of the TETRAD data model and their accessors. A cell's own set holds its initial
 * conditions and active flag, and its material set (getMaterial) holds the rock properties; the
 * material's parent is a named material or, for Auto, the material of the cell set's parent.
 */
public final class TetradConstants {
	public static final String TETRAD_POR = "TETRAD_POR";
	public static final String TETRAD_PERMX = "TETRAD_PERMX";
	public static final String TETRAD_PERMY = "TETRAD_PERMY";
	public static final String TETRAD_PERMZ = "TETRAD_PERMZ";
	public static final String TETRAD_NET = "TETRAD_NET";
	public static final String TETRAD_PORFR = "TETRAD_PORFR";
	public static final String TETRAD_PERMXFR = "TETRAD_PERMXFR";
	public static final String TETRAD_PERMYFR = "TETRAD_PERMYFR";
	public static final String TETRAD_PERMZFR = "TETRAD_PERMZFR";
	public static final String TETRAD_FRACSPAC = "TETRAD_FRACSPAC";
	public static final String TETRAD_FRACWID = "TETRAD_FRACWID";
	public static final String TETRAD_P = "TETRAD_P";
	public static final String TETRAD_T = "TETRAD_T";
	public static final String TETRAD_SG = "TETRAD_SG";
	public static final String TETRAD_PFR = "TETRAD_PFR";
	public static final String TETRAD_TFR = "TETRAD_TFR";
	public static final String TETRAD_SGFR = "TETRAD_SGFR";
	public static final String TETRAD_ACTIVE = "TETRAD_ACTIVE";
	public static final String TETRAD_DualPorosity = "TETRAD_DualPorosity";
	public static final String TETRAD_Material = "TETRAD_Material";
	public static final String TETRAD_MatName = "TETRAD_MatName";
	/** The model's named materials (a List of AttributeSet), the default one first. */
	public static final String TETRAD_Materials = "TETRAD_Materials";
	/** Run controls: end time, first and largest time step (days), step limit, print interval. */
	public static final String TETRAD_TMAX = "TETRAD_TMAX";
	public static final String TETRAD_DTINIT = "TETRAD_DTINIT";
	public static final String TETRAD_DTMAX = "TETRAD_DTMAX";
	public static final String TETRAD_MAXSTEPS = "TETRAD_MAXSTEPS";
	public static final String TETRAD_PRINTINT = "TETRAD_PRINTINT";
	public static final String TETRAD_WellName = "TETRAD_WellName";
	public static final String TETRAD_WellPoints = "TETRAD_WellPoints";
	public static final String TETRAD_WellCells = "TETRAD_WellCells";

	/** Rock properties of a material, and those added under dual porosity. */
	public static final String[] ROCK = {TETRAD_POR, TETRAD_PERMX, TETRAD_PERMY, TETRAD_PERMZ, TETRAD_NET};
	public static final String[] ROCK_FR = {TETRAD_PORFR, TETRAD_PERMXFR, TETRAD_PERMYFR, TETRAD_PERMZFR,
		TETRAD_FRACSPAC, TETRAD_FRACWID};
	/** Initial conditions of a cell, and those added under dual porosity. */
	public static final String[] INIT = {TETRAD_P, TETRAD_T, TETRAD_SG};
	public static final String[] INIT_FR = {TETRAD_PFR, TETRAD_TFR, TETRAD_SGFR};
	public static final String[] RUN = {TETRAD_TMAX, TETRAD_DTINIT, TETRAD_DTMAX, TETRAD_MAXSTEPS, TETRAD_PRINTINT};

	private TetradConstants() {
	}

	/** The set's own material set, made on first use with the material of the set's parent as parent. */
	public static AttributeSet getMaterial(AttributeSet a) {
		if (!a.isDefined(TETRAD_Material))
			a.setAttribute(TETRAD_Material, new AttributeSet(a.getParent() == null ? null : getMaterial(a.getParent())));
		return (AttributeSet) a.getAttribute(TETRAD_Material);
	}

	/** The name of the material, from it or its parents; "" when none is named. */
	public static String getMatName(AttributeSet material) {
		Object n = material.getAttribute(TETRAD_MatName);
		return n == null ? "" : (String) n;
	}

	/** 1 for an active cell (the default), 0 for an inactive one. */
	public static int getACTIVE(AttributeSet a) {
		Object v = a.getAttribute(TETRAD_ACTIVE);
		return v == null ? 1 : (Integer) v;
	}

	public static void setACTIVE(AttributeSet a, int active) {
		a.setAttribute(TETRAD_ACTIVE, active);
	}

	/** 1 when the model is dual porosity, else 0. */
	public static int getDualPorosity(AttributeSet a) {
		Object v = a.getAttribute(TETRAD_DualPorosity);
		return v == null ? 0 : (Integer) v;
	}

	public static void setDualPorosity(AttributeSet a, int dual) {
		a.setAttribute(TETRAD_DualPorosity, dual);
	}

	/** The model's named materials, made on first use holding the default (its material's parent). */
	@SuppressWarnings("unchecked")
	public static java.util.List<AttributeSet> getMaterials(AttributeSet model) {
		if (!model.isDefined(TETRAD_Materials)) {
			java.util.List<AttributeSet> l = new java.util.ArrayList<>();
			if (getMaterial(model).getParent() != null) l.add(getMaterial(model).getParent());
			model.setAttribute(TETRAD_Materials, l);
		}
		return (java.util.List<AttributeSet>) model.getAttribute(TETRAD_Materials);
	}

	public static Value getPOR(AttributeSet a) {
		return (Value) a.getAttribute(TETRAD_POR);
	}

	public static void setPOR(AttributeSet a, Value v) {
		a.setAttribute(TETRAD_POR, v);
	}

	public static Value getPERMX(AttributeSet a) {
		return (Value) a.getAttribute(TETRAD_PERMX);
	}

	public static void setPERMX(AttributeSet a, Value v) {
		a.setAttribute(TETRAD_PERMX, v);
	}

	public static Value getPERMY(AttributeSet a) {
		return (Value) a.getAttribute(TETRAD_PERMY);
	}

	public static void setPERMY(AttributeSet a, Value v) {
		a.setAttribute(TETRAD_PERMY, v);
	}

	public static Value getPERMZ(AttributeSet a) {
		return (Value) a.getAttribute(TETRAD_PERMZ);
	}

	public static void setPERMZ(AttributeSet a, Value v) {
		a.setAttribute(TETRAD_PERMZ, v);
	}

	public static Value getNET(AttributeSet a) {
		return (Value) a.getAttribute(TETRAD_NET);
	}

	public static void setNET(AttributeSet a, Value v) {
		a.setAttribute(TETRAD_NET, v);
	}

	public static Value getPORFR(AttributeSet a) {
		return (Value) a.getAttribute(TETRAD_PORFR);
	}

	public static void setPORFR(AttributeSet a, Value v) {
		a.setAttribute(TETRAD_PORFR, v);
	}

	public static Value getPERMXFR(AttributeSet a) {
		return (Value) a.getAttribute(TETRAD_PERMXFR);
	}

	public static void setPERMXFR(AttributeSet a, Value v) {
		a.setAttribute(TETRAD_PERMXFR, v);
	}

	public static Value getPERMYFR(AttributeSet a) {
		return (Value) a.getAttribute(TETRAD_PERMYFR);
	}

	public static void setPERMYFR(AttributeSet a, Value v) {
		a.setAttribute(TETRAD_PERMYFR, v);
	}

	public static Value getPERMZFR(AttributeSet a) {
		return (Value) a.getAttribute(TETRAD_PERMZFR);
	}

	public static void setPERMZFR(AttributeSet a, Value v) {
		a.setAttribute(TETRAD_PERMZFR, v);
	}

	public static Value getFRACSPAC(AttributeSet a) {
		return (Value) a.getAttribute(TETRAD_FRACSPAC);
	}

	public static void setFRACSPAC(AttributeSet a, Value v) {
		a.setAttribute(TETRAD_FRACSPAC, v);
	}

	public static Value getFRACWID(AttributeSet a) {
		return (Value) a.getAttribute(TETRAD_FRACWID);
	}

	public static void setFRACWID(AttributeSet a, Value v) {
		a.setAttribute(TETRAD_FRACWID, v);
	}

	public static Value getP(AttributeSet a) {
		return (Value) a.getAttribute(TETRAD_P);
	}

	public static void setP(AttributeSet a, Value v) {
		a.setAttribute(TETRAD_P, v);
	}

	public static Value getT(AttributeSet a) {
		return (Value) a.getAttribute(TETRAD_T);
	}

	public static void setT(AttributeSet a, Value v) {
		a.setAttribute(TETRAD_T, v);
	}

	public static Value getSG(AttributeSet a) {
		return (Value) a.getAttribute(TETRAD_SG);
	}

	public static void setSG(AttributeSet a, Value v) {
		a.setAttribute(TETRAD_SG, v);
	}

	public static Value getPFR(AttributeSet a) {
		return (Value) a.getAttribute(TETRAD_PFR);
	}

	public static void setPFR(AttributeSet a, Value v) {
		a.setAttribute(TETRAD_PFR, v);
	}

	public static Value getTFR(AttributeSet a) {
		return (Value) a.getAttribute(TETRAD_TFR);
	}

	public static void setTFR(AttributeSet a, Value v) {
		a.setAttribute(TETRAD_TFR, v);
	}

	public static Value getSGFR(AttributeSet a) {
		return (Value) a.getAttribute(TETRAD_SGFR);
	}

	public static void setSGFR(AttributeSet a, Value v) {
		a.setAttribute(TETRAD_SGFR, v);
	}
}
