/*
 * Turns the data of an iTOUGHDoc into an indented, block-structured text input file. write() takes
 * the document's iTOUGHData, fills a fresh iTOUGHData with defaults, and emits the PARAMETER,
 * OBSERVATION and COMPUTATION sections in that order. Each block opens with a leader of one to
 * four '>' characters and closes with the same leader using '<' (writePopper), so every push needs
 * a matching popper at the right depth. In the computation section a node is written only when it
 * differs from the defaults: getRecToStr picks a formatter for each node and context, a formatter
 * that returns null is skipped, and each subsection is first written to a buffer and dropped if
 * empty.
 */
package obvalio.itough;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.StringTokenizer;

import obvalio.core.Attributes;
import obvalio.gui.ObvaLio;

import thunderheadeng.gui.Application;

/**
 * A static class capable of writing a complete iTOUGHData document to a 
 * PrintStream.
 */
public class iTOUGH2InputFile
{
 /**
  * An inner class used by the iTOUGH2InputFile class to format an iTOUGHData document.  Many
  * attributes in the iTOUGHData class can be written as: NODE or NODE[value].  This class
  * defines a prototype used to format these nodes correctly.
  */
 private static abstract class ARecToString implements IRecToStr
 {
  /**
   * The string that is written to the file after the NODE.
   */
  public final String name;
  
  /**
   * The node being written to the file.
   */
  public final String node;
  
  /**
   * The context needed to get the node described above.
   */
  public final String[] ctx;
  
  /**
   * Stores the node key to read, the context path under which it is looked up, and the keyword
   * written to the file; subclasses use all three in getString.
   */
  public ARecToString(String [] ctx, String node, String name)
  {
   this.name = name;
   this.node = node;
   this.ctx  = ctx;
  }
 }
 
 /**
  * Formatter for one output line; base is the default-initialised data, so implementations can
  * return null to suppress a value equal to its default, and writeParam then prints nothing.
  */
 private static interface IRecToStr 
 {
   /**
    * Returns the string representing the NODE.  This method is implemented in the children of this
    * class.
    * 
    * @param doc iTOUGHData The document to get the file info from.
    * @return String The NODE string value.
    */
   public abstract String getString(iTOUGHData doc, iTOUGHData base);
 }

 /**
  * Formatter that ignores both data sets and always returns its fixed keyword, used for section
  * headings such as ABSOLUTE or CONVERGE.
  */
 private static class SimpleNode implements IRecToStr
 { 
  private String text;
  
  public SimpleNode(String s)
  {
   this.text = s;
  }
  
  public String getString(iTOUGHData doc, iTOUGHData base)
  {
   return text;
  }
 }
 
 /**
  * Boolean keyword written only when it is switched on in the document and off in the defaults.
  */
 private static class Flag extends ARecToString
 {
  public Flag(String[] ctx, String node, String name)
  {
   super(ctx, node, name);
  }
  
  public String getString(iTOUGHData doc, iTOUGHData base)
  {
   boolean value      = doc.getBool(node, ctx);
   boolean baseValue  = base.getBool(node, ctx);

   // Example: document true and default false gives the keyword; document true and default true,
   // or document false, gives null.
   return value == baseValue || !value ? null : name;
  }
 }
 
 /**
  * Integer option written as "NAME: value" only when the document's integer differs from the
  * default's.
  */
 private static class ParamI extends ARecToString
 {
  public ParamI(String[] ctx, String node, String name)
  {
   super(ctx, node, name);
  }
  
  public String getString(iTOUGHData doc, iTOUGHData base)
  {
   int value     = doc.getInt(node, ctx);
   int baseValue = base.getInt(node, ctx);

   // Example: UPHILL holding 3 with a default of 1 yields "UPHILL: 3"; equal values yield null and
   // no line.
   if(value == baseValue)
    return null;

   return name + ": " + value;
  }
 }
 
 /**
  * Double counterpart of ParamI, comparing with == and printing the value with Java's default
  * double formatting, so 2 becomes "2.0".
  */
 private static class ParamD extends ARecToString
 {
  public ParamD(String[] ctx, String node, String name)
  {
   super(ctx, node, name);
  }
  
  public String getString(iTOUGHData doc, iTOUGHData base)
  {
   double value     = doc.getDouble(node, ctx);
   double baseValue = base.getDouble(node, ctx);

   if(value == baseValue)
    return null;

   return name + ": " + value;
  }
 }
 
 /**
  * Keyword carrying an integer argument read from a second node (param) in the same context.
  */
 private static class FlagParamI extends ARecToString
 {
  private String param;

  public FlagParamI(String[] ctx, String node, String name, String param)
  {
   super(ctx, node, name);
   this.param = param;
  }
  
  public String getString(iTOUGHData doc, iTOUGHData base)
  {
   boolean value                  = doc.getBool(node, ctx);
   boolean baseValue              = base.getBool(node, ctx);

   int     paramValue             = doc.getInt(param, ctx);
   int     paramValueBase         = base.getInt(param, ctx);

   // Null when the flag is off; also null when the flag and its argument both match the defaults.
   // Example: flag on in both, argument 20 against a default of 10, gives "ITERATION: 20".
   if((!value) || (value==baseValue && paramValue==paramValueBase))
    return null;

   StringBuffer buf = new StringBuffer(name);
   buf.append(": ");
   buf.append(paramValue);

   return buf.toString();

  }
 }

 /**
  * Same rule as FlagParamI, with the argument read and printed as a double.
  */
 private static class FlagParamD extends ARecToString
 {
  private String param;

  public FlagParamD(String[] ctx, String node, String name, String param)
  {
   super(ctx, node, name);
   this.param = param;
  }
  
  public String getString(iTOUGHData doc, iTOUGHData base)
  {
   boolean value                  = doc.getBool(node, ctx);
   boolean baseValue              = base.getBool(node, ctx);
   
   double  paramValue             = doc.getDouble(param, ctx);
   double  paramValueBase         = base.getDouble(param, ctx);
   
   if((!value) || (value==baseValue && paramValue==paramValueBase))
    return null;
   
   StringBuffer buf = new StringBuffer(name);
   buf.append(": ");
   buf.append(paramValue);
   
   return buf.toString();
   
  }
 }
 
 /**
  * Convergence step option; unlike Flag it does not consult the defaults and is written whenever
  * its flag is set.
  */
 private static class Step implements IRecToStr
 {
  public Step()
  {
  }
  
  public String getString(iTOUGHData doc, iTOUGHData base)
  {
   String[] ctx     = new String[]{"iTOUGH.COMPUTATION", "iTOUGH.CONVERGE"};
   boolean value    = doc.getBool("iTOUGH.STEP", ctx);

   if(!value)
    return null;
   
   // The unscaled choice only changes the keyword: a maximum size of 0.5 gives "STEP (UNSCALED):
   // 0.5" or "STEP: 0.5".
   boolean unscaled = doc.getBool("iTOUGH.STEP_unscaled", ctx);
   double  msize    = doc.getDouble("iTOUGH.STEP_msize", ctx);

   if(unscaled)
    return "STEP (UNSCALED): " + msize;
   else 
    return "STEP: " + msize;
  }
 }
 
 /**
  * Writes the output time-unit word only when the document's unit code differs from the default's.
  */
 private static class TimeUnit implements IRecToStr
 {
  public TimeUnit()
  {
  }
  
  public String getString(iTOUGHData doc, iTOUGHData base)
  {
   int value     = doc.getInt("iTOUGH.TIME_UNIT", "iTOUGH.COMPUTATION", "iTOUGH.OUTPUT");
   int baseValue = base.getInt("iTOUGH.TIME_UNIT", "iTOUGH.COMPUTATION", "iTOUGH.OUTPUT");
   
   if(value != baseValue)
   {
    // Codes 1 to 7 map to SECONDS through YEARS, the same table as getTimeUnit; any other code
    // trips the assertion, or with assertions off falls through to return null.
    switch(doc.getInt("iTOUGH.TIME_UNIT", "iTOUGH.COMPUTATION", "iTOUGH.OUTPUT"))
    {
     case 1: return "SECONDS";
     case 2: return "MINUTES";
     case 3: return "HOURS";
     case 4: return "DAYS";
     case 5: return "WEEKS";
     case 6: return "MONTHS";
     case 7: return "YEARS";
     default: assert false;
             
    }
   }
   else
    return null;
   
   return null;
  }
 }

 /**
  * Parallel-run option, written whenever its flag is on and independent of the defaults; it
  * returns a multi-line block that also closes itself.
  */
 private static class PVM implements IRecToStr
 {
  public PVM()
  {
  }
  
  public String getString(iTOUGHData doc, iTOUGHData base)
  {
   String[] ctx    = new String[]{"iTOUGH.COMPUTATION", "iTOUGH.OPTION"};
   boolean value   = doc.getBool("iTOUGH.PVM", ctx);
   
   if(!value)
    return null;
   
   String hosts     = doc.getString("iTOUGH.PVM_hosts", ctx).trim();
   // Hosts are separated by any run of whitespace: "a  b c" gives three hosts, an empty string none.
   String[] list    = hosts.isEmpty() ? new String[0] : hosts.split("\\s+");
   int hostCount    = list.length;

   boolean jacobian = doc.getBool("iTOUGH.PVM_jacobian", ctx);
   boolean sleep    = doc.getBool("iTOUGH.PVM_sleep", ctx);
   double isleep    = doc.getDouble("iTOUGH.PVM_isleep", ctx);

   // The processor count is the number of host names, so hosts "a b" with sleep set to 0.5 gives
   // "PVM: 2 processors, SLEEP: 0.5".
   StringBuffer buf = new StringBuffer("PVM: ");
   buf.append(hostCount);
   buf.append(" processors");

   if(jacobian)
    buf.append(", parallelize JACOBIAN only");
   
   if(sleep)
   {
    buf.append(", SLEEP: ");
    buf.append(isleep);
   }
   
   // One line per host with a 1-based index, such as "HOST1PVM a" then "HOST2PVM b", each preceded
   // by the platform line separator and indented to the level-4 column.
   for(int i=0; i<hostCount; i++)
   {
    buf.append(System.getProperty("line.separator"));
    buf.append("         HOST");
    buf.append(i+1);
    buf.append("PVM ");
    buf.append(list[i]);
   }
   
   // Closes the block that the PVM line opens; writeParam then adds the final line separator
   // through println.
   buf.append(System.getProperty("line.separator"));
   buf.append("     <<<");
   
   return buf.toString();
  }
 }

 /**
  * True only when both context paths have the same length and equal elements in the same order;
  * {"iTOUGH.COMPUTATION"} does not match ("iTOUGH.COMPUTATION", "iTOUGH.CONVERGE") because the
  * lengths differ.
  */
 private static boolean ctxSame(Object[] ctx1, Object... ctx2)
 {
  assert ctx1 != null && ctx2 != null;
  
  if(ctx1.length != ctx2.length)
   return false;
  
  for(int i=0; i<ctx1.length; i++)
  {
   if(!ctx1[i].equals(ctx2[i]))
    return false;
  }
   
  return true;
 }
 
 /**
  * Looks up the formatter for a node by exact context path, so the same node can format
  * differently: iTOUGH.JACOBIAN under COMPUTATION is a plain heading, but under COMPUTATION/OUTPUT
  * it is a Flag.
  */
 private static IRecToStr getRecToStr(String node, String ... ctx)
 {
  //
  // Global section.
  //
  if(ctx.length == 0 && node.equals("iTOUGH.COMPUTATION"))
   return new Flag(ctx, "iTOUGH.COMPUTATION", "COMPUTATION");
  
  
  //
  // Top level parameters.
  //
  if(ctxSame(ctx, "iTOUGH.PARAMETER"))
  {
   if(node.equals("iTOUGH.ABSOLUTE"  )) return new SimpleNode("ABSOLUTE"  );
   if(node.equals("iTOUGH.CAPILLARY" )) return new SimpleNode("CAPILLARY" );
   if(node.equals("iTOUGH.INITIAL"   )) return new SimpleNode("INITIAL"   );
   if(node.equals("iTOUGH.POROSITY"  )) return new SimpleNode("POROSITY"  );
   if(node.equals("iTOUGH.RATE"      )) return new SimpleNode("RATE"      );
   if(node.equals("iTOUGH.RELATIVE"  )) return new SimpleNode("RELATIVE"  );
  }
  
  
  //
  // Top level computations.
  //
  if(ctxSame(ctx, "iTOUGH.COMPUTATION"))
  {
   if(node.equals("iTOUGH.CONVERGE"  )) return new SimpleNode("CONVERGE"  );
   if(node.equals("iTOUGH.ERROR"     )) return new SimpleNode("ERROR"     );
   if(node.equals("iTOUGH.JACOBIAN"  )) return new SimpleNode("JACOBIAN"  );
   if(node.equals("iTOUGH.OPTION"    )) return new SimpleNode("OPTION"    );
   if(node.equals("iTOUGH.OUTPUT"    )) return new SimpleNode("OUTPUT"    );
  }
  
  //
  // Global convergence settings.
  //
  if(ctxSame(ctx, "iTOUGH.COMPUTATION", "iTOUGH.CONVERGE"))
  {
   if(node.equals("iTOUGH.WARNING"   )) return new Flag(ctx, "iTOUGH.WARNING", "WARNING");
   if(node.equals("iTOUGH.ITERATION" )) return new FlagParamI(ctx, "iTOUGH.ITERATION", "ITERATION", "iTOUGH.ITERATION_maxIter");
   if(node.equals("iTOUGH.SIMULATION")) return new FlagParamI(ctx, "iTOUGH.SIMULATION", "SIMULATION", "iTOUGH.SIMULATION_mtough2");
   if(node.equals("iTOUGH.INCOMPLETE")) return new ParamI(ctx, "iTOUGH.INCOMPLETE", "INCOMPLETE");
   if(node.equals("iTOUGH.STEP"      )) return new Step();
   if(node.equals("iTOUGH.UPHILL"    )) return new ParamI(ctx, "iTOUGH.UPHILL", "UPHILL");
   if(node.equals("iTOUGH.LEVENBERG" )) return new ParamD(ctx, "iTOUGH.LEVENBERG", "LEVENBERG");
   if(node.equals("iTOUGH.MARQUARDT" )) return new ParamD(ctx, "iTOUGH.MARQUARDT", "MARQUARDT");
  }
  
  //
  // Global computational options.
  //
  if(ctxSame(ctx, "iTOUGH.COMPUTATION", "iTOUGH.OPTION"))
  {
   if(node.equals("iTOUGH.ANDREWS"             )) return new FlagParamD(ctx, "iTOUGH.ANDREWS", "ANDREWS", "iTOUGH.ANDREWS_c"             );
   if(node.equals("iTOUGH.CAUCHY"              )) return new Flag(ctx, "iTOUGH.CAUCHY", "CAUCHY"                                          );
   if(node.equals("iTOUGH.L1_ESTIMATOR"        )) return new Flag(ctx, "iTOUGH.L1_ESTIMATOR", "L1_ESTIMATOR"                              );
   if(node.equals("iTOUGH.LEAST_SQUARES"       )) return new Flag(ctx, "iTOUGH.LEAST_SQUARES", "LEAST_SQUARES"                            );
   if(node.equals("iTOUGH.QUADRATIC_LINEAR"    )) return new FlagParamD(ctx, "iTOUGH.QUADRATIC_LINEAR", "QUADRATIC_LINEAR", "iTOUGH.QUADRATIC_LINEAR_c");
   if(node.equals("iTOUGH.LEVENBERG_MARQUARDT" )) return new Flag(ctx, "iTOUGH.LEVENBERG_MARQUARDT", "LEVENBERG_MARQUARDT"                  );
   if(node.equals("iTOUGH.GAUSS_NEWTON"        )) return new Flag(ctx, "iTOUGH.GAUSS_NEWTON", "GAUSS_NEWTON"                              );
   if(node.equals("iTOUGH.SIMPLEX"             )) return new Flag(ctx, "iTOUGH.SIMPLEX", "SIMPLEX"                                        );
   if(node.equals("iTOUGH.PVM"                 )) return new PVM();
   if(node.equals("iTOUGH.FORWARD"             )) return new Flag(ctx, "iTOUGH.FORWARD", "solve FORWARD problem only"                    );
  }
  
  //
  // Output Control.
  //
  if(ctxSame(ctx, "iTOUGH.COMPUTATION", "iTOUGH.OUTPUT"))
  {
   if(node.equals("iTOUGH.CHARACTERISTIC")) return new Flag(ctx, "iTOUGH.CHARACTERISTIC", "CHARACTERISTIC");
   if(node.equals("iTOUGH.COVARIANCE"    )) return new Flag(ctx, "iTOUGH.COVARIANCE", "COVARIANCE");
   if(node.equals("iTOUGH.JACOBIAN"      )) return new Flag(ctx, "iTOUGH.JACOBIAN", "JACOBIAN");
   if(node.equals("iTOUGH.OBJECTIVE"     )) return new Flag(ctx, "iTOUGH.OBJECTIVE", "OBJECTIVE");
   if(node.equals("iTOUGH.SENSITIVITY"   )) return new Flag(ctx, "iTOUGH.SENSITIVITY", "SENSITIVITY");
   if(node.equals("iTOUGH.RESIDUAL"   )    ) return new Flag(ctx, "iTOUGH.RESIDUAL", "RESIDUAL");
   if(node.equals("iTOUGH.TIME_UNIT" )     ) return new TimeUnit();
   if(node.equals("iTOUGH.PLOTTING"      )) return new FlagParamI(ctx, "iTOUGH.PLOTTING", "PLOTTING", "iTOUGH.PLOTTING_niter");
  }
  
  //
  // Observation.
  //
  if(ctxSame(ctx, "iTOUGH.OBSERVATION"))
  {
   if(node.equals("iTOUGH.CONCENTRATION")) return new SimpleNode("CONCENTRATION");
   if(node.equals("iTOUGH.FLOW"         )) return new SimpleNode("FLOW"         );
   if(node.equals("iTOUGH.PRESSURE"     )) return new SimpleNode("PRESSURE"     );
   if(node.equals("iTOUGH.SATURATION"   )) return new SimpleNode("SATURATION"   );
   if(node.equals("iTOUGH.TEMPERATURE"  )) return new SimpleNode("TEMPERATURE"  );
   if(node.equals("iTOUGH.TIME"         )) return new SimpleNode("TIME"         );
  }
  
  
  // No formatter for this node and context; getParamStr calls getString on the result directly, so
  // callers must only ask for pairs listed above.
  return null;
 }
 
 /**
  * This method accepts an iTOUGHDoc and writes an ascii representation of it to
  * the given PrintStream.
  * 
  * @param doc iTOUGHDoc The document to output to a stream
  * @param pst PrintStream The stream being written to
  */
 public static void write(iTOUGHDoc doc, PrintStream pst)
 {
  // The default data serves as the comparison base for the formatters, so only settings changed
  // from the defaults reach the computation section.
  iTOUGHData file = doc.getITOUGHData();

  iTOUGHData defaultData = new iTOUGHData();
  doc.initToDefault(defaultData);
  
  //
  // Write parameter section.
  //
  writeParameters(pst, file, defaultData);
  
  //
  // Write observation section.
  //
  writeObservations(pst, file, defaultData);
  
  //
  // Write the computation section.
  //
  writeComputation(pst, file, defaultData);
  
 }
 
 
 /**
  * Writes one level-2 block per parameter entry and nothing at all when the list is empty. Each
  * block holds the type heading, a level-3 material or source line, the level-4 attribute block,
  * and then a GUESS line at level 2.
  */
 private static void writeParameters(PrintStream pst, iTOUGHData iTOUGHData, iTOUGHData defaultData)
 {
  int ii;

  int count = iTOUGHData.getNodeListSize("iTOUGH.PARAMETER");

  if(count > 0)
  {
   pushLevel(pst, 1, "PARAMETER");

   for(ii=0; ii<count; ii++)
   {
    iTOUGHData param = iTOUGHData.getNodeListEntry("iTOUGH.PARAMETER", ii);
    String type = param.getString("iTOUGH.type");

    // If it's a rate then just put rate up front.
    String paramType = "RATE";
    // Non-rate types are looked up under the PARAMETER context, for example iTOUGH.ABSOLUTE gives
    // "ABSOLUTE"; a type missing from getRecToStr's table has no formatter.
    if(type.compareTo("iTOUGH.RATE") != 0)
     paramType = getParamStr(iTOUGHData, defaultData, type, "iTOUGH.PARAMETER");

    pushLevel(pst, 2, paramType);

    // Write the source listing for rates, the material listing for everything else.
    String matParams = "";
    if(type.compareTo("iTOUGH.RATE") == 0) matParams = writeRate(param);
    else matParams = writeMaterial(param, type);

    pushLevel(pst, 3, matParams);

    // Rates keep their attributes under RATE/SOURCE, and other types under <type>/MATERIAL; the
    // same path is passed to writeOtherParameters.
    String rootName  = "iTOUGH.RATE";
    String[] paramCtx  = new String[]{rootName, "iTOUGH.SOURCE"};
    if(type.compareTo("iTOUGH.RATE") != 0)
    {
     rootName = type;
     paramCtx = new String[]{rootName, "iTOUGH.MATERIAL"};
    }

    // Now iterate over all the other attributes.
    writeOtherParameters(pst, param, paramCtx);

    // Output guess, which is looked up under the root node only.
    writePopper(pst, 3);
    // The level-3 block is closed before GUESS, so GUESS sits beside the material line's block
    // rather than inside it.
    writeParam(pst, 2, "GUESS: " + param.getDouble("iTOUGH.GUESS", rootName));

    writePopper(pst, 2);
   }

   writePopper(pst, 1);
  }
 }

 /**
  * Joins the material names from the entry's material list with ", ", giving "MATERIAL: A, B"; an
  * empty list leaves just "MATERIAL: ".
  */
 private static String writeMaterial(iTOUGHData param, String type)
 {
  StringBuffer buf = new StringBuffer("MATERIAL: ");

  int matCount = param.getAttrListSize("iTOUGH.MATERIAL_mats", type, "iTOUGH.MATERIAL");
  for(int ii=0; ii<matCount; ii++)
  {
   Attributes rock = param.getAttrListEntry("iTOUGH.MATERIAL_mats", ii, type, "iTOUGH.MATERIAL");
   buf.append(rock.getString("TOUGH_MATNAME"));

   // A separator is added after every name but the last.
   if(ii < matCount-1)
    buf.append(", ");
  }

  return buf.toString();
 }

 /**
  * Same joining scheme as writeMaterial, but over source cell names and with the prefix "SOURCE :
  * ".
  */
 private static String writeRate(iTOUGHData param)
 {
  StringBuffer buf = new StringBuffer("SOURCE : ");

  int cellCount = param.getAttrListSize("iTOUGH.RATE_cells", "iTOUGH.RATE", "iTOUGH.SOURCE");
  for(int ii=0; ii<cellCount; ii++)
  {
   Attributes cell = param.getAttrListEntry("iTOUGH.RATE_cells", ii, "iTOUGH.RATE", "iTOUGH.SOURCE");
   buf.append(cell.getString("TOUGH_CellName"));

   if(ii < cellCount-1)
    buf.append(", ");
  }

  return buf.toString();
 }

 /**
  * Writes the annotation and each enabled option as level-4 lines, then closes level 4; each
  * valued option reads its "_value" node (or _min and _max for RANGE) under the same context.
  */
 private static void writeOtherParameters(PrintStream pst, iTOUGHData param, String[] ctx)
 {
  writeParam(pst, 4, "ANNOTATION: " + param.getString("iTOUGH.name"));
  
  if(param.getBool("iTOUGH.VALUE", ctx))
   writeParam(pst, 4, "VALUE");

  if(param.getBool("iTOUGH.FACTOR", ctx))
   writeParam(pst, 4, "FACTOR");

  if(param.getBool("iTOUGH.LOGARITHM", ctx))
   writeParam(pst, 4, "LOGARITHM");

  if(param.getBool("iTOUGH.LOGNORMAL", ctx))
   writeParam(pst, 4, "LOGNORMAL");

  if(param.getBool("iTOUGH.DEVIATION", ctx))
   writeParam(pst, 4, "DEVIATION: " + param.getDouble("iTOUGH.DEVIATION_value", ctx));

  if(param.getBool("iTOUGH.PRIOR", ctx))
   writeParam(pst, 4, "PRIOR: " + param.getDouble("iTOUGH.PRIOR_value", ctx));

  if(param.getBool("iTOUGH.VARIATION", ctx))
   writeParam(pst, 4, "VARIATION: " + param.getDouble("iTOUGH.VARIATION_value", ctx));

  if(param.getBool("iTOUGH.WEIGHT", ctx))
   writeParam(pst, 4, "WEIGHT: " + param.getDouble("iTOUGH.WEIGHT_value", ctx));

  if(param.getBool("iTOUGH.RANGE", ctx))
   writeParam(pst, 4, "RANGE: " + param.getDouble("iTOUGH.RANGE_min", ctx) + " " +
                                  param.getDouble("iTOUGH.RANGE_max", ctx));

  if(param.getBool("iTOUGH.PERTURB", ctx))
   writeParam(pst, 4, "PERTURB: " + param.getDouble("iTOUGH.PERTURB_value", ctx));

  writePopper(pst, 4);
 }

 /**
  * Writes the section when there is at least one observation or when calibration times are
  * enabled, so an empty list with calibration on still produces a section that holds only the TIME
  * line.
  */
 private static void writeObservations(PrintStream pst, iTOUGHData iTOUGHData, iTOUGHData defaultData)
 {
  int ii;

  int obsCount = iTOUGHData.getNodeListSize("iTOUGH.OBSERVATION");

  if(obsCount > 0 || iTOUGHData.getBool("iTOUGH.TIME_cal", "iTOUGH.OBSERVATION"))
  {
   pushLevel(pst, 1, "OBSERVATION");

   writeCalibrationTimes(iTOUGHData, pst);

   for(ii=0; ii<obsCount; ii++)
   {
    iTOUGHData obs = iTOUGHData.getNodeListEntry("iTOUGH.OBSERVATION", ii);
    String type           = obs.getString("iTOUGH.type");
    // The secondary type (connection, element or other) is stored under the primary type's node,
    // hence the type context.
    String type2          = obs.getString("iTOUGH.type2", type);

    String obsType        = obs.getString("iTOUGH.FLOW_type");

    // A flow kind such as "iTOUGH.FLOW_LIQUID" becomes "LIQUID FLOW RATE"; the heading is replaced
    // below for every type except FLOW.
    if(obsType != null)
     obsType = obsType.replace("iTOUGH.FLOW_", "").toUpperCase() + " FLOW RATE";

    if(type.compareTo("iTOUGH.FLOW") != 0)
    {
     if(type.compareTo("iTOUGH.TIME") == 0)
      obsType = "TIME";
     else
      obsType = getParamStr(iTOUGHData, defaultData, type, "iTOUGH.OBSERVATION");
    }

    pushLevel(pst, 2, obsType);

    String obsCells       = "";
    // A type2 that is neither connection nor element falls back to the bare MODEL line.
    if(type2.compareTo("iTOUGH.CONNECTION") == 0)
     obsCells = writeConnections(obs, type);
    else if(type2.compareTo("iTOUGH.ELEMENT") == 0)
     obsCells = writeElements(obs, type);
    else
     obsCells = "MODEL";

    pushLevel(pst, 3, obsCells);
    // Observation attributes live under the pair {type, type2}, which differs from the parameter
    // paths.
    writeOtherObservations(pst, obs, new String[]{type, type2});
    writePopper(pst, 3);
   }

   // Within the loop each observation closes only level 3; one level-2 closer and the section
   // closer follow after all observations.
   writePopper(pst, 2);
   writePopper(pst, 1);
  }
 }

 /**
  * Writes a single level-2 TIME line when calibration times are enabled. Example: count 5, unit
  * code 4 and equal spacing give "TIME: 5.0 EQUAL DAYS" followed by two spaces.
  */
 private static void writeCalibrationTimes(iTOUGHData iTOUGHData, PrintStream pst)
 {
  String[] ctx = new String[]{"iTOUGH.OBSERVATION"};
  
  if(iTOUGHData.getBool("iTOUGH.TIME_cal", ctx))
  {
   // Read as an int and widened to double, so it always prints with ".0".
   double value = iTOUGHData.getInt("iTOUGH.TIME_cal_value",     ctx);
   String unit  = getTimeUnit(iTOUGHData.getInt("iTOUGH.TIME_cal_timeUnit", ctx));
   String equal =  iTOUGHData.getBool("iTOUGH.TIME_cal_equal", ctx) ? "EQUAL" : "LOGARITHMIC";

   String user  = "";
   // User-supplied times go on a new line indented by five spaces; otherwise only a trailing space
   // is added.
   if(iTOUGHData.getBool("iTOUGH.TIME_user", ctx))
    user = "\n     " + iTOUGHData.getString("iTOUGH.TIME_user_values", ctx) + " ";
   else
    user = " ";

   writeParam(pst, 2, "TIME: " + value + " " + equal + " " + unit + " " + user);
  }
 }

 /**
  * Pairs the comma-separated indices in the two lists position by position: "1,2" and "3,4" give
  * "CONNECTION: ____1 ____3  ____2 ____4". Each token must parse as an int, or Integer.parseInt
  * throws NumberFormatException.
  */
 private static String writeConnections(iTOUGHData obs, String type)
 {
  String one = obs.getString("iTOUGH.CONNECTION_one", type);
  String two = obs.getString("iTOUGH.CONNECTION_two", type);

  String line = "";

  StringTokenizer oneTokens = new StringTokenizer(one, ",");
  StringTokenizer twoTokens = new StringTokenizer(two, ",");

  boolean first = true;

  // The loop is driven by the first list, so the second must hold at least as many tokens, or
  // nextToken throws NoSuchElementException.
  while(oneTokens.hasMoreTokens())
  {
   if(!first)
    line = line.concat("  ");

   int p1 = Integer.parseInt(oneTokens.nextToken());
   int p2 = Integer.parseInt(twoTokens.nextToken());

   line   = line.concat(getCellIdString(p1)).concat(" " + getCellIdString(p2));

   first = false;
  }

  return "CONNECTION: " + line;
 }

 /**
  * Example: 42 pads to "00042" and becomes "___42"; 0 becomes "_____" because no nonzero digit is
  * found; a number with six or more digits is returned unchanged.
  */
 private static String getCellIdString(int n) 
 {
  String s;
  
  // Pad to five digits, then replace the leading zeros with underscores.
  for(s = "" + n; s.length() < 5; s = "0".concat(s));
  
  String id = "";
  
  for(int i = 0; i < s.length(); i++) 
  {
   if(s.charAt(i) != '0') 
   {
    id = id.concat(s.substring(i));
    break;
   }
   
   id = id.concat("_");
  }
  
  return id;
 }

 /**
  * Converts each observed cell to its numeric id and joins the ids with ", ", for example
  * "ELEMENT: ___12, ___40".
  */
 private static String writeElements(iTOUGHData obs, String type)
 {
  String line   = "";
  int cellCount =  obs.getAttrListSize("iTOUGH.FLOW_cells", type);
  
  // The ids come from the id map of the application's current document, not from the obs argument,
  // so that document must be the one being written.
  Map map = ((iTOUGHDoc)((ObvaLio)Application.getApp()).getDocument()).getIdMap();

  for(int ii=0; ii<cellCount; ii++)
  {
   Attributes cell = obs.getAttrListEntry("iTOUGH.FLOW_cells", ii, type);
   
   if(ii!=0)
    line = line.concat(", ");

   // Each cell must have an entry in the map, because the Integer is unboxed to call
   // getCellIdString.
   line = line.concat(getCellIdString((Integer)map.get(cell)));
  }

  return "ELEMENT: " + line;
 }

 /**
  * Writes the level-4 block for one observation: the annotation, then either the data description
  * or "NO DATA", then the optional deviation, factor and restart lines.
  */
 private static void writeOtherObservations(PrintStream pst, iTOUGHData obs, String[] ctx)
 {
  writeParam(pst, 4, "ANNOTATION: " + obs.getString("iTOUGH.name"));
  
  if(obs.getBool("iTOUGH.DATA", ctx))
  {
   if(obs.getBool("iTOUGH.HEADER", ctx))
    writeParam(pst, 4, "HEADER: " + obs.getInt("iTOUGH.HEADER_value", ctx));

   if(obs.getBool("iTOUGH.COLUMN", ctx))
   {
    // The optional standard-deviation column is appended as a third number, such as "COLUMN: 1, 2,
    // 3".
    String stdDev = obs.getBool("iTOUGH.COLUMN_stdDev", ctx) ? ", " + obs.getInt("iTOUGH.COLUMN_stdDev_value", ctx) : "";
    writeParam(pst, 4, "COLUMN: " + obs.getInt("iTOUGH.COLUMN_value1", ctx) + ", " +
                                    obs.getInt("iTOUGH.COLUMN_value2", ctx) + stdDev);
   }

   // The data time unit is written as a bare word on its own line.
   writeParam(pst, 4, getTimeUnit(obs.getInt("iTOUGH.DATA_timeUnit", ctx)));

   if(obs.getBool("iTOUGH.DATA_file", ctx))
   {
    String file = obs.getString("iTOUGH.DATA_file_value", ctx);
    writeParam(pst, 4, "FILE: " + file);
   }
   else
   {
    writeParam(pst, 4, "TEXT: " + obs.getString("iTOUGH.DATA_text_value", ctx));
   }
  }
  else
  {
   writeParam(pst, 4, "NO DATA");
  }

  if(obs.getBool("iTOUGH.DEVIATION", ctx))
    writeParam(pst, 4, "DEVIATION: " + obs.getDouble("iTOUGH.DEVIATION_value", ctx) + (obs.getBool("iTOUGH.DEVIATION_noise", ctx) ? " noise" : ""));

  if(obs.getBool("iTOUGH.FACTOR", ctx))
    writeParam(pst, 4, "FACTOR: " + obs.getDouble("iTOUGH.FACTOR_value", ctx));

  if(obs.getBool("iTOUGH.RESTART", ctx))
   writeParam(pst, 4, "RESTART TIME: " + obs.getDouble("iTOUGH.RESTART_value", ctx) + " " 
                                       + getTimeUnit(obs.getInt("iTOUGH.RESTART_timeUnit", ctx)) + 
                                                     " " + obs.getString("iTOUGH.RESTART_text", ctx));

  writePopper(pst, 4);
 }

 /**
  * Maps codes 1 to 7 to unit words; any other code trips the assertion, or with assertions off
  * returns null, and the caller then concatenates that null as the text "null".
  */
 private static String getTimeUnit(int n)
 {
  switch(n)
  {
   case 1: return "SECONDS";
   case 2: return "MINUTES";
   case 3: return "HOURS";
   case 4: return "DAYS";
   case 5: return "WEEKS";
   case 6: return "MONTHS";
   case 7: return "YEARS";
   default: assert false;
  }
  
  return null;
 }

 /**
  * Levels 1 to 4 indent by 0, 2, 5 and 9 spaces followed by that many '>' characters and a space;
  * any other level trips the assertion, or yields "?????" with assertions off.
  */
 private static String getLeader(int level)
 {
  switch(level)
  {
   case 1: return "> ";
   case 2: return "  >> ";
   case 3: return "     >>> ";
   case 4: return "         >>>> ";
   default: assert false;
  }

  return "?????";
 }

 /**
  * Prints the opening line for a block at currentLevel; the returned next level goes unused by the
  * callers here, which pass explicit levels.
  */
 private static int pushLevel(PrintStream pst, int currentLevel, String push)
 {
  pst.println(getLeader(currentLevel) + push);
  return currentLevel + 1;
 }

 /**
  * Closes the enclosing block one level up and returns that level.
  */
 private static int popLevel(PrintStream pst, int currentLevel)
 {
  writePopper(pst, currentLevel-1);
  return currentLevel - 1;
 }

 /**
  * A null value prints nothing, which is how formatters suppress unchanged settings.
  */
 private static void writeParam(PrintStream pst, int level, String value)
 {
  if(value != null)
   pst.println(getLeader(level) + value);
 }

 /**
  * Turns the level's leader into a closer by swapping '>' for '<', so level 2 gives "  << " on its
  * own line.
  */
 private static void writePopper(PrintStream pst, int level)
 {
  pst.println(getLeader(level).replaceAll(">", "<"));
 }

 private static String getParamStr(iTOUGHData iTOUGHData, iTOUGHData defaultData, String param, String ... ctx)
 {
  // Requires a formatter for the pair; the result may be null, and writeParam then skips it.
  IRecToStr rec = getRecToStr(param, ctx);
  return rec.getString(iTOUGHData, defaultData);
 }

 /**
  * Each subsection writes into a shared in-memory buffer, and the COMPUTATION heading, the
  * buffered text and two closers are written only if that buffer is non-empty.
  */
 private static void writeComputation(PrintStream pst, iTOUGHData iTOUGHData, iTOUGHData defaultData)
 {
  ByteArrayOutputStream buffer              = new ByteArrayOutputStream();
  PrintStream bufferPrintStream             = new PrintStream(buffer);

  getComputationConverge(bufferPrintStream,  iTOUGHData, defaultData);
  getComputationError(bufferPrintStream,     iTOUGHData, defaultData);
  getComputationJacobian(bufferPrintStream,  iTOUGHData, defaultData);
  getComputationOption(bufferPrintStream,    iTOUGHData, defaultData);
  getComputationOutput(bufferPrintStream,    iTOUGHData, defaultData);

  String obs = buffer.toString();

  if(obs.length() > 0)
  {
   pushLevel(pst, 1, "COMPUTATION");
   pst.print(obs);
   writePopper(pst, 2);
   writePopper(pst, 1);
  }
 }

 /**
  * Builds the CONVERGE subsection: unchanged entries return null and are skipped, and the heading
  * and closer are added only if at least one entry is written.
  */
 private static void getComputationConverge(PrintStream pst, iTOUGHData iTOUGHData, iTOUGHData defaultData)
 {
  ByteArrayOutputStream buffer              = new ByteArrayOutputStream();
  PrintStream bufferPrintStream             = new PrintStream(buffer);

  // The same context is passed for every entry so that getRecToStr finds the convergence
  // formatters.
  String[] ctx = new String[]{"iTOUGH.COMPUTATION", "iTOUGH.CONVERGE"};

  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.WARNING", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.ITERATION", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.SIMULATION", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.INCOMPLETE", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.STEP", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.UPHILL", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.LEVENBERG", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.MARQUARDT", ctx));
  
  String obs = buffer.toString();

  if(obs.length() > 0)
  {
   pushLevel(pst, 2, "CONVERGE");
   pst.print(obs);
   writePopper(pst, 3);
  }
 }

 private static void getComputationError(PrintStream pst, iTOUGHData iTOUGHData, iTOUGHData defaultData)
 {
  ByteArrayOutputStream buffer              = new ByteArrayOutputStream();
  PrintStream bufferPrintStream             = new PrintStream(buffer);

  String[] ctx = new String[]{"iTOUGH.COMPUTATION", "iTOUGH.ERROR"};

  String obs = buffer.toString();
  if(obs.length() > 0)
  {
   pushLevel(pst, 2, "ERROR");
   pst.print(obs);
   writePopper(pst, 3);
  }
 }

 private static void getComputationJacobian(PrintStream pst, iTOUGHData iTOUGHData, iTOUGHData defaultData)
 {
  ByteArrayOutputStream buffer              = new ByteArrayOutputStream();
  PrintStream bufferPrintStream             = new PrintStream(buffer);

  String[] ctx = new String[]{"iTOUGH.COMPUTATION", "iTOUGH.JACOBIAN"};

  String obs = buffer.toString();
  if(obs.length() > 0)
  {
   pushLevel(pst, 2, "JACOBIAN");
   pst.print(obs);
   writePopper(pst, 3);
  }
 }

 /**
  * Same buffering scheme as getComputationConverge, covering the objective-function choices, the
  * optimisation method, forward-only mode and parallel execution.
  */
 private static void getComputationOption(PrintStream pst, iTOUGHData iTOUGHData, iTOUGHData defaultData)
 {
  ByteArrayOutputStream buffer              = new ByteArrayOutputStream();
  PrintStream bufferPrintStream             = new PrintStream(buffer);

  String[] ctx = new String[]{"iTOUGH.COMPUTATION", "iTOUGH.OPTION"};

  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.FORWARD", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.ANDREWS", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.CAUCHY", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.L1_ESTIMATOR", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.LEAST_SQUARES", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.QUADRATIC_LINEAR", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.LEVENBERG_MARQUARDT", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.GAUSS_NEWTON", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.SIMPLEX", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.PVM", ctx));

  String obs = buffer.toString();
  if(obs.length() > 0)
  {
   pushLevel(pst, 2, "OPTION");
   pst.print(obs);
   writePopper(pst, 3);
  }
 }

 /**
  * Same buffering scheme, covering which result tables are written, plotting frequency and the
  * time unit used in the output.
  */
 private static void getComputationOutput(PrintStream pst, iTOUGHData iTOUGHData, iTOUGHData defaultData)
 {
  ByteArrayOutputStream buffer              = new ByteArrayOutputStream();
  PrintStream bufferPrintStream             = new PrintStream(buffer);

  String[] ctx = new String[]{"iTOUGH.COMPUTATION", "iTOUGH.OUTPUT"};

  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.CHARACTERISTIC", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.COVARIANCE", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.JACOBIAN", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.OBJECTIVE", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.PLOTTING", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.SENSITIVITY", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.TIME_UNIT", ctx));
  writeParam(bufferPrintStream, 3, getParamStr(iTOUGHData, defaultData, "iTOUGH.RESIDUAL", ctx));
 
  String obs = buffer.toString();
  if(obs.length() > 0)
  {
   pushLevel(pst, 2, "OUTPUT");
   pst.print(obs);
   writePopper(pst, 3);
  }
 }

}
