package obvalio.unitsystem;

/**
 * The unit of a results variable (the smallest version; the units issue owns this class).
 */
public class UnitInfo {
}
