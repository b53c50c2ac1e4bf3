package obvalio.results;

/**
 * Flux helpers.
 */
public class FluxUtil {
	private FluxUtil() {
	}

	/** True if data holds at least one flux vector. */
	public static boolean hasFluxData(Data3D data) {
		return data instanceof IFluxData3D && ((IFluxData3D) data).getFluxVarIndices().length > 0;
	}
}
