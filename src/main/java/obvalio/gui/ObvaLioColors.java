package obvalio.gui;

/**
 * The program's colours by key.
 */
public class ObvaLioColors {
}
