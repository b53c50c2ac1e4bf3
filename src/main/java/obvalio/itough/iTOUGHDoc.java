/*
 * A TOUGH document whose iTOUGH2 settings live in its global Attributes, read and written through
 * iTOUGHData wrappers. The constructor writes defaults under the convergence, option, output,
 * observation and parameter nodes. getIdMap numbers the cells and extra cells so that an element
 * index can be found from an Attributes object by identity.
 */
package obvalio.itough;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import obvalio.core.Attributes;
import obvalio.gui.ToughDoc;
import obvalio.mesh.ICell;

/**
 * The document of iTOUGH2 mode: a TOUGH model with the iTOUGH2 settings, kept in its global
 * Attributes.
 */
public class iTOUGHDoc extends ToughDoc {
	private static final long serialVersionUID = 1L;

	/**
	 * Context paths of nested Attributes keys, passed as ctx to iTOUGHData.set, which creates them
	 * on first use.
	 */
	private static final String[] CONVERGE = {"iTOUGH.COMPUTATION", "iTOUGH.CONVERGE"};
	private static final String[] OPTION = {"iTOUGH.COMPUTATION", "iTOUGH.OPTION"};
	private static final String[] OUTPUT = {"iTOUGH.COMPUTATION", "iTOUGH.OUTPUT"};
	private static final String[] OBSERVATION = {"iTOUGH.OBSERVATION"};

	public iTOUGHDoc() {
		// Runs after the superclass constructor, writing into the global Attributes that it
		// provides.
		initToDefault(getITOUGHData());
	}

	public iTOUGHData getITOUGHData() {
		// Wraps whatever getGlobalAttributes returns; the wrapper keeps no state of its own.
		return new iTOUGHData(getGlobalAttributes());
	}

	/** Sets every setting to its default, with no parameters and no observations. */
	public void initToDefault(iTOUGHData d) {
		d.set("iTOUGH.WARNING", false, CONVERGE);
		d.set("iTOUGH.ITERATION", true, CONVERGE);
		d.set("iTOUGH.ITERATION_maxIter", 10, CONVERGE);
		d.set("iTOUGH.SIMULATION", true, CONVERGE);
		d.set("iTOUGH.SIMULATION_mtough2", 100, CONVERGE);
		d.set("iTOUGH.INCOMPLETE", 5, CONVERGE);
		d.set("iTOUGH.STEP", false, CONVERGE);
		d.set("iTOUGH.STEP_unscaled", false, CONVERGE);
		d.set("iTOUGH.STEP_msize", 1.0, CONVERGE);
		d.set("iTOUGH.UPHILL", 1, CONVERGE);
		d.set("iTOUGH.LEVENBERG", 0.001, CONVERGE);
		d.set("iTOUGH.MARQUARDT", 10.0, CONVERGE);

		for (String flag : new String[] {"iTOUGH.ANDREWS", "iTOUGH.CAUCHY", "iTOUGH.L1_ESTIMATOR",
				"iTOUGH.QUADRATIC_LINEAR", "iTOUGH.GAUSS_NEWTON", "iTOUGH.SIMPLEX", "iTOUGH.PVM",
				"iTOUGH.PVM_jacobian", "iTOUGH.PVM_sleep", "iTOUGH.FORWARD"})
			d.set(flag, false, OPTION);
		d.set("iTOUGH.LEAST_SQUARES", true, OPTION);
		d.set("iTOUGH.LEVENBERG_MARQUARDT", true, OPTION);
		d.set("iTOUGH.ANDREWS_c", 1.5, OPTION);
		d.set("iTOUGH.QUADRATIC_LINEAR_c", 1.0, OPTION);
		d.set("iTOUGH.PVM_hosts", "", OPTION);
		d.set("iTOUGH.PVM_isleep", 1.0, OPTION);

		for (String flag : new String[] {"iTOUGH.CHARACTERISTIC", "iTOUGH.COVARIANCE", "iTOUGH.JACOBIAN",
				"iTOUGH.OBJECTIVE", "iTOUGH.SENSITIVITY", "iTOUGH.RESIDUAL", "iTOUGH.PLOTTING"})
			d.set(flag, false, OUTPUT);
		d.set("iTOUGH.TIME_UNIT", 1, OUTPUT);
		d.set("iTOUGH.PLOTTING_niter", 1, OUTPUT);

		d.set("iTOUGH.TIME_cal", false, OBSERVATION);
		d.set("iTOUGH.TIME_cal_value", 10, OBSERVATION);
		d.set("iTOUGH.TIME_cal_timeUnit", 1, OBSERVATION);
		d.set("iTOUGH.TIME_cal_equal", true, OBSERVATION);
		d.set("iTOUGH.TIME_user", false, OBSERVATION);
		d.set("iTOUGH.TIME_user_values", "", OBSERVATION);
		// Each document gets its own new, empty list. The parameter node holds only this list, so
		// getNodeListSize("iTOUGH.PARAMETER") is 0 until entries are added.
		d.set(iTOUGHData.ENTRIES, new ArrayList<Attributes>(), OBSERVATION);
		d.set(iTOUGHData.ENTRIES, new ArrayList<Attributes>(), "iTOUGH.PARAMETER");
	}

	/** The element number of each cell's and extra cell's Attributes (by identity). */
	public Map<Attributes, Integer> getIdMap() {
		// Keyed by reference, so two cells whose Attributes have equal contents still get separate
		// numbers.
		Map<Attributes, Integer> map = new IdentityHashMap<>();
		int n = 0;
		if (getMesh() != null) {
			// Cells are numbered from 0 in getCells order, and extra cells continue from there:
			// 100 cells and 3 extra cells give 100, 101 and 102. Without a mesh, numbering starts
			// at 0.
			for (ICell cell : getMesh().getCells()) map.put(getAttributes(cell), n++);
		}
		for (int i = 0; i < getECCount(); i++) map.put(getAttributes(getEC(n + i)), n + i);
		return map;
	}
}
