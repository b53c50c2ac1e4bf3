package obvalio.mesh;

import java.io.Serializable;

/**
 * Turns cell ids into TOUGH's five-character element names and back.
 */
public class ElemEncoder implements Serializable {
	private static final long serialVersionUID = 1L;
}
