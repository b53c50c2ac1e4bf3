/*
 * Turns per-connection values read from a CSV file into per-cell vector fields on a mesh. readData
 * lets the base reader load the raw data and the connection cell pairs, then wraps both in
 * FluxData, which keeps only pairs that match a mesh connection between two in-range cells. Each
 * kept pair stores a direction between its cells' nodes, an inverse area and a position along the
 * link. Per cell, these are grouped with axis weights. Every base variable is exposed as three
 * variables, x, y and z, and a cell's vector is the weighted sum of its connections' directed
 * values.
 */
package obvalio.results;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import obvalio.gui.ToughDoc;
import obvalio.mesh.ICell;
import obvalio.mesh.IConnection;
import obvalio.mesh.IMesh;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public class CSVMeshFluxReader extends CSVConnReader {

  private static final int DIR_X = 0;
  private static final int DIR_Y = 1;
  private static final int DIR_Z = 2;

  /**
   * Progress values reported to callers; they stay at 0 of 1, as only the constructor sets them.
   */
  private volatile int d_current;
  private volatile int d_total;

  private ToughDoc d_doc;
  private IMesh d_grid;


  public CSVMeshFluxReader(ToughDoc doc, String filename, IMesh grid) throws IOException {
    super(filename, grid.getEncoder());
    d_doc = doc;
    d_grid = grid;
    d_current = 0;
    d_total = 1;
  }


  @Override
  public int getCurrent() {
    return d_current;
  }


  @Override
  public int getTotal() {
    return d_total;
  }


  /**
   * The base read runs first, then the cell pairs from getConnections are matched against mesh
   * connections inside FluxData.
   */
  @Override
  public IFluxData3D readData() throws IOException, CanceledException {
    Data3D data = super.readData();
    return new FluxData(d_doc, data, getConnections(), d_grid);
  }


  /**
   * One file connection matched to a mesh connection: cell1 and cell2 are the ids from the file,
   * and connix is the pair's position in the file's connection list, used to index the base data's
   * mapped ids.
   */
  private static class Connection {
    public final int cell1;
    public final int cell2;
    public final int connix;
    public final double invArea;
    public final Vector3d dir;
    public final Point3d point;

    public Connection(IMesh mesh, int cell1, int cell2, int connix, IConnection conn) {
      this.cell1 = cell1;
      this.cell2 = cell2;
      this.connix = connix;
      this.invArea = 1.0 / conn.getCxArea();

      // Picks the mesh cell whose id equals cell1 and the node of the other cell, so dir follows
      // the file's cell1/cell2 order rather than the mesh's A/B order; when cellA's id is not
      // cell1, cellB is taken as cell1 without a check.
      int id = mesh.getId(conn.getCellA());
      ICell cell = id == cell1 ? conn.getCellA() : conn.getCellB();
      Point3d cen2 = id == cell1 ? conn.getCellB().getNode()
                                 : conn.getCellA().getNode();
      this.dir = Util3D.vectorN(cen2, cell.getNode());

      Point3d p1 = conn.getCellA().getNode();
      Point3d p2 = conn.getCellB().getNode();
      double d1 = conn.getD1();
      double d2 = conn.getD2();
      // The point lies on the line from A's node to B's node at d1/(d1+d2); for example, d1 = 1
      // and d2 = 3 give 0.25 of the way from A. When both distances are zero it falls back to the
      // midpoint instead of dividing 0 by 0.
      double frac = (d1 + d2) == 0.0 ? 0.5 : (d1 / (d1 + d2));
      this.point = new Point3d(p1.x + frac * (p2.x - p1.x),
                               p1.y + frac * (p2.y - p1.y),
                               p1.z + frac * (p2.z - p1.z));
    }
  }


  /**
   * All kept connections touching one cell, with per-axis weights used to average their directed
   * values.
   */
  private static class Connections {
    public final double wx;
    public final double wy;
    public final double wz;
    public final Connection[] conns;

    public Connections(java.util.List<Connection> conns){
      Vector3d c = new Vector3d(0, 0, 0);
      for(Connection co : conns){
        c.x += Math.abs(co.dir.x);
        c.y += Math.abs(co.dir.y);
        c.z += Math.abs(co.dir.z);
      }
      // Each weight is one over the summed absolute direction component on that axis; for example,
      // dirs (1,0,0) and (-1,0,0) give wx = 0.5. An axis that no connection points along gets
      // weight 0 instead of a division by zero.
      this.wx = c.x == 0 ? 0 : 1.0 / c.x;
      this.wy = c.y == 0 ? 0 : 1.0 / c.y;
      this.wz = c.z == 0 ? 0 : 1.0 / c.z;
      this.conns = conns.toArray(new Connection[conns.size()]);
    }
  }


  /**
   * Presents the base data as cell-based vector data: expanded variable ix maps to base variable
   * ix / 3 and to component ix % 3.
   */
  private static class FluxData extends AbstractData3D implements IFluxData3D {
    private final Data3D d_baseData;
    private final ToughDoc d_doc;
    private final String[] d_variableNames;
    private final boolean[] d_variableIsFlux;
    private final Map<Integer, Connections> d_cellConns;
    private final java.util.List<Connection> d_connections;


    public FluxData(ToughDoc doc, Data3D baseData,
                    java.util.List<int[]> connections, IMesh grid){
      d_doc = doc;
      d_baseData = baseData;
      // The mesh must be set before getValidConnections runs, because it reads the cell count
      // through getMesh.
      setMesh(grid);
      d_variableNames = getVarNames(baseData);
      // Flux flags are derived from the expanded names, so they are indexed by expanded variable
      // like the rest of this class.
      d_variableIsFlux = getVariableIsFlux(d_variableNames);
      d_connections = getValidConnections(grid, connections);
      d_cellConns = getCellConns(d_connections);
    }


    /** {@inheritDoc} */
    @Override
    public void dispose(){
      d_baseData.dispose();
    }


    /**
     * Returns the first connection in the list for conn that touches the given cell, and throws
     * IllegalArgumentException when none does.
     */
    private IConnection getConnection(Map<Integer, java.util.List<IConnection>> connMap, int conn, int cell){
      ICell c = getMesh().getCell(cell);
      for(IConnection connection : connMap.get(conn)){
        if(connection.getCellA().equals(c) || connection.getCellB().equals(c)){
          return connection;
        }
      }
      throw new IllegalArgumentException();
    }


    /**
     * Generate an array of booleans to indicate if a variable is a flux type.
     * @param varNames an array of variable names.
     * @return an array of booleans to indicate if a variable is a flux type.
     */
    private static boolean[] getVariableIsFlux(String[] varNames){
      boolean[] flux = new boolean[varNames.length];
      for(int i = 0; i < varNames.length; ++i){
        flux[i] = varIsFlux(varNames[i]);
      }
      return flux;
    }


    /**
     * Names containing FLOH/FLOF or VEL count as non-flux; any other name is a flux, and its
     * values are divided by connection area.
     */
    private static boolean varIsFlux(String varName){
      int pos = varName.indexOf("FLOH/FLOF");
      if(pos > -1){
        return false;
      }
      pos = varName.indexOf("VEL");
      if(pos > -1){
        return false;
      }
      return true;
    }


    private List<Connection> getValidConnections(IMesh grid, List<int[]> cellPairs){
      Map<UnorderedPair<Integer>, IConnection> connMap =
          new HashMap<UnorderedPair<Integer>, IConnection>();
      // Indexes the mesh connections that pass the document's active connection filter by
      // unordered cell id pair, so a file pair matches in either order; if two connections share a
      // pair, the later one wins.
      for(IConnection conn : grid.getConnections(d_doc.getCxnFilterActive())){
        ICell cd1 = conn.getCellA();
        ICell cd2 = conn.getCellB();
        int id1 = grid.getId(cd1);
        int id2 = grid.getId(cd2);
        connMap.put(new UnorderedPair<Integer>(id1, id2), conn);
      }
      List<Connection> conns = new ArrayList<Connection>();
      for(int i = 0; i < cellPairs.size(); ++i){
        int[] cellPair = cellPairs.get(i);
        UnorderedPair<Integer> pr = new UnorderedPair<Integer>(cellPair[0], cellPair[1]);
        IConnection conn = connMap.get(pr);
        if(conn != null){
          // A pair is kept only if both ids are below the mesh's cell count; connix keeps the
          // original index i even when earlier pairs were dropped.
          double cellCount = getMesh().getCellCount();
          boolean cellAActive = cellPair[0] < cellCount;
          boolean cellBActive = cellPair[1] < cellCount;
          if(cellAActive && cellBActive){
            conns.add(new Connection(grid, cellPair[0], cellPair[1], i, conn));
          }
        }
      }
      return conns;
    }


    /**
     * Each connection is listed under both endpoint cells, so a cell with no kept connection never
     * gets an entry and is left out of getNumCells and getCellIDs.
     */
    private Map<Integer, Connections> getCellConns(List<Connection> conns){
      Map<Integer, java.util.List<Connection>> connsMap = new HashMap<Integer, java.util.List<Connection>>();
      for(Connection conn : conns){
        addConn(connsMap, conn.cell1, conn);
        addConn(connsMap, conn.cell2, conn);
      }
      Map<Integer, Connections> res = new HashMap<Integer, Connections>(connsMap.size());
      for(Map.Entry<Integer, java.util.List<Connection>> entry : connsMap.entrySet()){
        res.put(entry.getKey(), new Connections(entry.getValue()));
      }
      return res;
    }


    private static void addConn(Map<Integer, java.util.List<Connection>> connsMap, int id, Connection conn){
      java.util.List<Connection> conns = connsMap.get(id);
      if(conns == null){
        conns = new ArrayList<Connection>();
        connsMap.put(id, conns);
      }
      conns.add(conn);
    }


    private static String[] getVarNames(Data3D d3D){
      List<StringBuffer> vars = new ArrayList<StringBuffer>(3 * d3D.getNumVariables());
      for(int i = 0; i < d3D.getNumVariables(); ++i){
        String var = d3D.varIndexToName(i);
        // Each base variable becomes three consecutive names; for example, base variable 2 becomes
        // expanded 6, 7 and 8 for x, y and z.
        vars.add(new StringBuffer("<html>" + var + "(x)"));
        vars.add(new StringBuffer("<html>" + var + "(y)"));
        vars.add(new StringBuffer("<html>" + var + "(z)"));
      }
      for(StringBuffer sb : vars){
        // Flux names get a per-area unit suffix, matching the division by area applied to their
        // values.
        if(varIsFlux(sb.toString())){
          sb.append(" per m<sup>2</sup>");
        }
      }
      String[] arr = new String[vars.size()];
      for(int i = 0; i < arr.length; ++i){
        arr[i] = vars.get(i).toString();
      }
      return arr;
    }


    /** {@inheritDoc}  */
    @Override
    public int getNumTimesteps(int field){
      return d_baseData.getNumTimesteps(field);
    }


    /** {@inheritDoc}  */
    @Override
    public double[] getTimes(int field){
      return d_baseData.getTimes(field);
    }


    /** {@inheritDoc}  */
    @Override
    public int getNumVariables(){
      return d_variableNames.length;
    }


    /** {@inheritDoc}  */
    @Override
    public String varIndexToName(int ix){
      return d_variableNames[ix];
    }


    /** {@inheritDoc}  */
    @Override
    public int varNameToIndex(String varName){
      return find(d_variableNames, varName);
    }


    /** {@inheritDoc}  */
    @Override
    public int getNumCells(int timestep){
      return d_cellConns.size();
    }


    /** {@inheritDoc}  */
    @Override
    public int[] getCellIDs(int timestep){
      return theUtil.toIntArray(d_cellConns.keySet());
    }


    /** {@inheritDoc}  */
    @Override
    public int[] getFluxVarIndices(){
      // Returns the x component index of each base variable: 0, 3, 6 and so on.
      int[] ix = new int[getNumVariables() / 3];
      for(int i = 0; i < ix.length; ++i){
        ix[i] = 3 * i;
      }
      return ix;
    }


    /** {@inheritDoc}  */
    @Override
    public Vector3d getFluxVector(int cell, int timestep, int var){
      Connections conns = d_cellConns.get(cell);
      if(conns == null){
        return new Vector3d(Double.NaN, Double.NaN, Double.NaN);
      }
      int baseVar = var / 3;
      int[] baseConns = d_baseData.getMappedCellIDs(baseVar);
      Vector3d sum = new Vector3d(0.0, 0.0, 0.0);
      for(Connection conn : conns.conns){
        // A connection whose file index lies past the base variable's mapped ids adds nothing to
        // the sum but still counts in the axis weights.
        if(conn.connix >= baseConns.length){
          continue;
        }
        int baseConn = baseConns[conn.connix];
        double data = d_baseData.getCellValue(baseConn, timestep, baseVar);
        if(d_variableIsFlux[var]){
          data *= conn.invArea;
        }
        // The stored dir is used whichever endpoint this cell is. Example: connections with dir
        // (1,0,0) and value 4, and dir (-1,0,0) and value -2, both of area 1, sum to x = 6, and wx
        // = 0.5 then gives 3.
        sum.x += conn.dir.x * data;
        sum.y += conn.dir.y * data;
        sum.z += conn.dir.z * data;
      }
      sum.x *= conns.wx;
      sum.y *= conns.wy;
      sum.z *= conns.wz;
      return sum;
    }


    /** {@inheritDoc}  */
    @Override
    public double getCellValue(int cell, int timestep, int var){
      Vector3d v = getFluxVector(cell, timestep, var);
      // Recomputes the whole vector and returns the component selected by var % 3.
      switch(var % 3){
        case DIR_X:
          return v.x;
        case DIR_Y:
          return v.y;
        case DIR_Z:
          return v.z;
        default:
          assert false;
          return Double.NaN;
      }
    }


    /** {@inheritDoc}  */
    @Override
    public boolean hasConnectionFluxVectors(){
      return true;
    }


    /** {@inheritDoc}  */
    @Override
    public int getNumFluxConnections(){
      return d_connections.size();
    }


    /** {@inheritDoc}  */
    @Override
    public int getFluxConnectionCellA(int flux){
      return d_connections.get(flux).cell1;
    }


    /** {@inheritDoc}  */
    @Override
    public int getFluxConnectionCellB(int flux){
      return d_connections.get(flux).cell2;
    }


    /** {@inheritDoc}  */
    @Override
    public Point3d getFluxConnectionPoint(int flux){
      // Returns a copy so callers cannot change the stored point.
      return new Point3d(d_connections.get(flux).point);
    }


    /** {@inheritDoc}  */
    @Override
    public Vector3d getFluxConnectionVector(int flux, int timestep, int var){
      Connection conn = d_connections.get(flux);
      int baseVar = var / 3;
      int[] baseConns = d_baseData.getMappedCellIDs(baseVar);
      // A connection with no mapped base value gives a NaN vector rather than an index error.
      if(conn.connix >= baseConns.length){
        return new Vector3d(Double.NaN, Double.NaN, Double.NaN);
      }
      int baseConn = baseConns[conn.connix];
      double data = d_baseData.getCellValue(baseConn, timestep, baseVar);
      if(d_variableIsFlux[var]){
        data *= conn.invArea;
      }
      return new Vector3d(conn.dir.x * data, conn.dir.y * data, conn.dir.z * data);
    }
  }
}
