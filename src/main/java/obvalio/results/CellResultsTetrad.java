/*
 * Reads a whitespace-separated text results file into per-timestep cell values. After a skipped
 * first line and a blank line, the file holds frames. Each frame has a header line with NPLOT and
 * TIME (checked only before the first frame), a line giving the value count and time, a blank
 * line, a column-name line, then one row per cell. A later frame begins at the next line that
 * starts with NPLOT. Rows go into a time-sorted CellData, which Data3DAdapter exposes with integer
 * cell ids, and the line counter d_line, advanced by every read helper, drives the progress
 * dialog.
 */
package obvalio.results;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.ProgressMonitor;

import obvalio.gui.ObvaLio;
import obvalio.legacy.grid.GridRect;

import thunderheadeng.util.theUtil;

/**
 * A class to read Tetrad cell values.
 */

public class CellResultsTetrad implements obvalio.results.ResultsReader {

  private static final String WS = "\\s+";

  private String d_filename;
  private CellData d_cdata;
  private ColData d_coldata;
  /**
   * Maps cell id to cell name and is filled by readData; ids are positions in the adapter's sorted
   * name list.
   */
  private Map<Integer, String> d_nameMap;
  private int d_line;

  public CellResultsTetrad(String filename){
    d_filename = filename;
    d_cdata = new CellData();
    d_coldata = null;
    d_nameMap = new Hashtable<Integer, String>();
    d_line = 0;
  }


  /**
   * Return the next non-empty, trimmed line from the Scanner.
   */
  private String nextNonEmptyLine(Scanner sc){
    String ln = null;
    do {
      ln = sc.nextLine().trim();
      d_line++;
    }while(ln.isEmpty());
    return ln;
  }


  /**
   * Compares every byte, read in 8192-byte blocks, with c, which fits single-byte characters such
   * as the newline used here; an IO error is printed and the count so far is returned.
   */
  public static long countChar(File f, char c){
    FileInputStream fin = null;
    byte[] buf = new byte[8192];
    long count = 0;
    try{
      fin = new FileInputStream(f);
      int n = fin.read(buf); // Read in some bytes
      while(n > 0){
        for (int i = 0; i < n; i++) {
          if(buf[i] == c){
            ++count;
          }
        }
        n = fin.read(buf); // Read in some more bytes
      }
    }
    catch(IOException ioe){
      ioe.printStackTrace();
    }
    finally{
      if(fin != null){
        try{
          fin.close();
        }
        catch(IOException ioe){
          ioe.printStackTrace();
        }
      }
    }
    return count;
  }


  /** {@inheritDoc}  */
  @Override
  public Data3D readData() throws IOException{
    File f = new File(d_filename);
    ObvaLio ps = ObvaLio.getApp();
    JFrame jf = ps != null ? ps.getActiveFrame() : null;
    // The newline count sets the range of the progress dialog.
    int numLines = (int)countChar(f, '\n');
    int lastLine;
    ProgressMonitor pm = new ProgressMonitor(jf,
        "Loading Data", null, 0, numLines);
    pm.setProgress(d_line);
    Scanner sc = new Scanner(f);
    boolean firstTime = true;
    skipFirstLine(sc);
    skipBlank(sc);
    lastLine = d_line;
    while(sc.hasNext()){
      // The dialog is updated only after more than 5000 lines have been read since the last
      // update.
      if(lastLine < d_line - 5000){
        lastLine = d_line;
        pm.setProgress(d_line);
        pm.setNote("Reading line " + d_line + " of " + numLines);
      }
      if(firstTime){
        skipFrameHdr1(sc);
        firstTime = false;
      }
      FrameHdr fh = readFrameHdr2(sc);
      // Column storage is sized by the first frame's NPLOT; later frames rewrite the names in the
      // same object.
      if(d_coldata == null){
        d_coldata = new ColData(fh.nplot);
      }
      skipBlank(sc);
      readColData(sc, fh.nplot, d_coldata);
      addCellData(sc, fh.nplot, fh.time, d_cdata);
    }
    sc.close();
    pm.setProgress(numLines);
    Data3DAdapter d3da = new Data3DAdapter(d_cdata, d_coldata);
    for(int i = 0; i < d3da.getNumVariables(); ++i){
      int[] cellIDs = d3da.getCellIDs(i);
      // Records each cell's name under its adapter id, keeping the first name seen for an id.
      for(int id : cellIDs){
        if(!d_nameMap.containsKey(id)){
          d_nameMap.put(id, d3da.getCellName(id));
        }
      }
    }
    return d3da;
  }


  private void skipFirstLine(Scanner sc){
    sc.nextLine();
    d_line++;
  }


  /**
   * Consumes exactly one line, asserted blank when assertions are enabled.
   */
  private void skipBlank(Scanner sc){
    String ln = sc.nextLine().trim();
    d_line++;
    assert ln.isEmpty();
  }


  private void skipFrameHdr1(Scanner sc){
    String ln = nextNonEmptyLine(sc);
    assert ln.indexOf("NPLOT") != -1 : d_line;
    assert ln.indexOf("TIME") != -1 : d_line;
  }


  /**
   * The first token is the value count per cell and the second is the frame time; for example, "3
   * 1.5E+02" gives nplot 3 and time 150.
   */
  private FrameHdr readFrameHdr2(Scanner sc){
    String ln = nextNonEmptyLine(sc);
    String[] toks = ln.split(WS);
    assert toks.length >= 2 ;
    int nplot = Integer.parseInt(toks[0]);
    double time = Double.parseDouble(toks[1]);
    return new FrameHdr(nplot, time);
  }


  private void readColData(Scanner sc, int nplot, ColData cd){
    String ln = nextNonEmptyLine(sc);
    String[] toks = ln.split(WS);
    // Token 0 names the cell column; tokens 1 to nplot name the variables.
    assert toks.length == nplot + 1;
    for(int i = 0; i < toks.length; ++i){
      cd.setColName(i, toks[i]);
    }
  }


  private void addCellData(Scanner sc, int nplot, double time, CellData cdata){
    Map<String, double[]> cellData = new Hashtable<String, double[]>();
    // The frame's map goes into CellData before it is filled; a frame whose time is already
    // present replaces the earlier one.
    cdata.put(time, cellData);
    while(sc.hasNext()){
      String ln = nextNonEmptyLine(sc);
      // The NPLOT line is consumed here, so the next frame resumes at its count-and-time line.
      if(ln.startsWith("NPLOT")){
        return;
      }
      String[] toks = ln.split(WS);
      // A row with the wrong token count is treated as wrapped and joined with the next line,
      // which is read without skipping blanks.
      if(toks.length != nplot + 1){
        String line2 = sc.nextLine().trim();
        ++d_line;
        String[] line2Toks = line2.split(WS);
        assert toks.length + line2Toks.length == nplot + 1;
        String[] tmpToks = toks;
        toks = new String[nplot + 1];
        System.arraycopy(tmpToks, 0, toks, 0, tmpToks.length);
        System.arraycopy(line2Toks, 0, toks, tmpToks.length, line2Toks.length);
      }
      double[] vals = new double[nplot];
      for(int i = 0; i < vals.length; ++i){
        String strVal = toks[i + 1];
        // Inserts a missing exponent marker when a minus sign follows another character; for
        // example, 1.5-03 becomes 1.5E-03. A leading minus at index 0, or one already preceded by
        // E or e, is left as is.
        int indx = strVal.lastIndexOf('-');
        if(indx > 0){
          if((strVal.charAt(indx - 1) != 'E')
              && (strVal.charAt(indx - 1) != 'e')){
            strVal = strVal.substring(0, indx) + "E" + strVal.substring(indx);
          }
        }
        vals[i] = Double.parseDouble(strVal);
      }
      cellData.put(toks[0], vals);
    }
  }


  /**
   * Resets the cell data to empty and clears the column data.
   */
  @Override
  public void releaseData(){
    d_cdata = new CellData();
    d_coldata = null;
  }


  public Map<Integer, String> getNameMap(){
    return d_nameMap;
  }


  private static class FrameHdr {
    public final int nplot;
    public final double time;

    public FrameHdr(int nplot, double time){
      this.nplot = nplot;
      this.time = time;
    }
  }


  /**
   * Keyed by frame time, so iteration and the adapter's timestep indices run in ascending time
   * order.
   */
  public static class CellData extends TreeMap<Double, Map<String, double[]>> {
  }


  public static class TimestepCellData {
    public final double timestep;
    public final Map<String, double[]> data;

    public TimestepCellData(double timestep, Map<String, double[]> data){
      this.timestep = timestep;
      this.data = data;
    }
  }


  /**
   * Column names from the header line: names[0] is the cell column, so variable ix is names[ix +
   * 1] and the variable count is one less than the column count.
   */
  private static class ColData {
    public final String[] names;

    public ColData(int nplot){
      names = new String[nplot + 1];
    }


    public void setColName(int col, String name){
      names[col] = name;
    }


    public int getNumVars(){
      return names.length - 1;
    }


    public String ix2name(int ix){
      assert ix >= 0;
      assert ix < names.length - 1;
      return names[ix+1];
    }


    public int name2ix(String name){
      // Column 0 holds the cell names; variable ix is column ix + 1, as in ix2name.
      for(int i = 1; i < names.length; ++i){
        if(names[i].equals(name)){
          return i - 1;
        }
      }
      return -1;
    }
  }


  /**
   * Gives each cell name found in any frame an id equal to its position in alphabetical order;
   * timestep ts is the frame with the ts-th smallest time.
   */
  public static class Data3DAdapter extends AbstractData3D {
    private int[] d_ids;
    private String[] d_names;
    private double[] d_timesteps;
    private Map<String, double[]>[] d_cdata;
    private ColData d_coldata;

    public Data3DAdapter(CellData cdata, ColData cold){
      d_timesteps = theUtil.toDoubleArray(cdata.keySet());
      @SuppressWarnings("unchecked")
      Map<String, double[]>[] arr = cdata.values().toArray((Map<String, double[]>[]) new Map[cdata.size()]);
      d_cdata = arr;
      d_coldata = cold;
      Set<String> names = new TreeSet<String>();
      for(Map<String, double[]> m : d_cdata){
        names.addAll(m.keySet());
      }
      d_names = names.toArray(new String[names.size()]);
      d_ids = new int[d_names.length];
      for(int i = 0; i < d_names.length; ++i){
        d_ids[i] = i;
      }
    }
    @Override
    public void dispose(){
      // Nothing to dispose
    }
    public void setGrid(GridRect grid){
      // This reader does nothing with the grid
    }
    public GridRect getGrid(){
      return null;
    }
    @Override
    public double[] getCellHistory(int cellID, int var){
      // One value per timestep, in ascending time order.
      double[] h = new double[d_cdata.length];
      for(int i = 0; i < h.length; ++i){
        h[i] = getCellValue(cellID, i, var);
      }
      return h;
    }
    @Override
    public int[] getCellIDs(int ts){
      return d_ids;
    }
    public String getCellName(int id){
      return d_names[id];
    }
    @Override
    public double getCellValue(int id, int ts, int var){
      return getCellValues(id, ts)[var];
    }
    /**
     * A cell missing from a frame reads as all zeros, with one entry per variable.
     */
    public double[] getCellValues(int id, int ts){
      double[] vals = null;
      Map<String, double[]> mp = d_cdata[ts];
      if(mp != null){
        vals = mp.get(getCellName(id));
      }
      if(vals != null){
        return vals;
      }
      vals = new double[getNumVariables()];
      Arrays.fill(vals, 0);
      return vals;
    }
    @Override
    public int getNumCells(int timestepIx){
      return d_ids.length;
    }
    @Override
    public int getNumTimesteps(int var){
      return d_cdata.length;
    }
    @Override
    public int getNumVariables(){
      return d_coldata.getNumVars();
    }
    @Override
    public double[] getTimes(int timestep){
      return d_timesteps;
    }
    @Override
    public String varIndexToName(int ix){
      return d_coldata.ix2name(ix);
    }
    @Override
    public int varNameToIndex(String name){
      return d_coldata.name2ix(name);
    }
  }
}
