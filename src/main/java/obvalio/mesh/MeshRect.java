/*
 * Models a rectilinear layered mesh: x and y grid-line arrays define its columns, the z boundary
 * values held by the superclass define its layers, and it answers cell, vertex, neighbour and
 * connection queries. Cells are named by a flat id that packs (i, j, k) with i varying fastest;
 * getCellId and getCellIJK convert between the two forms, and most other methods go through them.
 * ConnectionIterator walks every cell once per axis direction, pairs each cell with its neighbour
 * on the positive side, and turns accepted pairs into connections through getConnection.
 * SearchSector splits index ranges into octants for the inherited spatial search.
 * writeCornerPointGrid exports the grid as pillar coordinates followed by repeated corner depths.
 */
package obvalio.mesh;

import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Deque;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import obvalio.value.Value;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * Rectangular mesh class.
 */
public class MeshRect extends ALayeredMesh implements Serializable {
    private static final long serialVersionUID = 3571L;
    
    /**
     * Grid-line x coordinates; n entries bound n-1 cell columns, so getNx is the length minus one.
     * The constructor keeps the caller's array and getXs returns that same array, so an edit
     * through either one changes the mesh.
     */
    protected double[] d_xs;
    /**
     * Grid-line y coordinates, laid out like d_xs.
     */
    protected double[] d_ys;
    
    /**
     * Keeps xs and ys by reference and passes the layer boundary values zs to the superclass,
     * which this class then reads as d_zs.
     */
    public MeshRect(double[] xs, double[] ys, Value[] zs) {
        super(zs);
        d_xs = xs;
        d_ys = ys;
    }
    
    public int getNx() {
        return d_xs.length - 1;
    }
    
    public int getNy() {
        return d_ys.length - 1;
    }
    
    /**
     * Gets the x coordinates of the grid lines.
     */
    public double[] getXs() {
        return d_xs;
    }
    
    /**
     * Gets the y coordinates of the grid lines.
     */
    public double[] getYs() {
        return d_ys;
    }
    
    /**
     * Gets the z values of the layer boundaries.
     */
    public Value[] getZs() {
        return d_zs;
    }

    /**
     * Builds a new Cell wrapper on each call, so two calls with the same id give distinct objects
     * that must be compared with equals.
     */
    public ILayeredCell getCell(int id) {
        return new Cell(this, id);
    }
    
    /**
     * Spans the first to the last grid line on each axis, e.g. xs {0, 2, 5} and ys {1, 4} give
     * origin (0, 1), width 5 and height 3.
     */
    protected Rectangle2D getXYBounds() {
        return new Rectangle2D.Double(
                d_xs[0], d_ys[0],
                d_xs[d_xs.length-1] - d_xs[0], d_ys[d_ys.length-1] - d_ys[0]);
    }

    /**
     * Yields connections lazily in three passes: every +x pair, then every +y pair, then every +z
     * pair. The next connection is always held ready in d_currentCxn, so hasNext is a null check
     * and next loads the following one before returning.
     */
    public class ConnectionIterator implements Iterator<IConnection> {
        private IConnectionFilter d_filter;
        private Point3i d_nextIjk;
        /**
         * Current pass: 1 = +x, 2 = +y, 3 = +z, the same codes as the offsets in
         * getConnectedCellId.
         */
        private int d_nextDir;
        /**
         * Cell id to examine next in the current pass; it runs from 0 up to getCellCount().
         */
        private int d_nextId;
        
        /** Non-null if we have a connection to return. */
        private IConnection d_currentCxn;
        
        public ConnectionIterator(IConnectionFilter filter) {
            d_filter = filter;
            d_nextIjk = new Point3i(0, 0, 0);
            d_nextDir = 1;
            d_nextId = 0;
            
            // Primes the first connection so hasNext is correct before any call to next; if no
            // pair is accepted, d_currentCxn stays null at once.
            loadNextCxn();
        }
        
        public boolean hasNext() {
            return d_currentCxn != null;
        }

        /**
         * Returns the preloaded connection and loads its successor; once iteration is over, it
         * returns null.
         */
        public IConnection next() {
            IConnection result = d_currentCxn;
            loadNextCxn();
            return result;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
        
        /**
         * The filter sees both cells before any connection is built. A rejected pair or a null
         * connection leaves d_currentCxn unchanged and reports false, so the caller keeps
         * scanning.
         */
        private boolean loadCxn(int cellId0, int cellId1, int orientation) {
            Cell cell0 = (Cell) getCell(cellId0);
            Cell cell1 = (Cell) getCell(cellId1);
            
            if(!d_filter.accept(cell0, cell1))
                return false;
            
            IConnection cxn = getConnection(cell0, cell1, orientation);
            if(cxn != null) {
                d_currentCxn = cxn;
                return true;
            } else {
                return false;
            }
        }
        
        /**
         * Finds the cell on the positive side of cellId along offset 1 (x), 2 (y) or 3 (z), or
         * returns -1. A cell with no volume has no neighbour, and an x or y neighbour must have
         * volume. Along z the search climbs the column past empty layers, so a pinched-out layer
         * lets the cells above and below it connect directly.
         */
        private int getConnectedCellId(int cellId, int offset) {
        	
        	
        	ICell cell = getCell(cellId);
        	if (cell.getVolume() <= 0.0){
        		return -1;
        	}
        	
        	int result = -1;
            Point3i ijk = getCellIJK(cellId);
            Point3i nextIjk = new Point3i(ijk);
            switch (offset) {
            case 1:
                ++nextIjk.x;
                break;
            case 2:
                ++nextIjk.y;
                break;
            case 3:
                ++nextIjk.z;
                break;
            }
            // If out of bounds, return -1
            if(nextIjk.x > (d_xs.length - 1) - 1 
                    || nextIjk.y > (d_ys.length - 1) - 1 
                    || nextIjk.z > (d_zs.length - 1) - 1){
	            // Only upper limits are tested because offsets only ever increase an index: with
	            // nx = 4, a cell at i = 3 steps to 4, which exceeds nx - 1 = 3.
	            return result;
            }

            if (offset == 1 || offset == 2) {
                result = getCellId(nextIjk.x, nextIjk.y, nextIjk.z);
                
                
                ICell nextCell = getCell(result);

                if (0.0 < nextCell.getVolume()) {
                  return result;
                }
                
                return -1;
                
            } else {
                assert (offset == 3);

                // Skip empty cells in the column until one with volume is found.
                for (int k = nextIjk.z; k < (d_zs.length - 1); ++k) {
                    // Example: if layers 2 and 3 of the column have zero volume, the cell at k = 1
                    // connects to k = 4; if no layer above has volume, the result is -1.
                    result = getCellId(nextIjk.x, nextIjk.y, k);
                    
                    
                    ICell nextCell = getCell(result);
                    
                    if (0.0 < nextCell.getVolume()) {
                      return result;
                    }
                }
                return -1;
            }
        }
        
        /** 
         * Load the next connection that will be returned by next().
         * Marks the end of iteration by setting d_currentCxn to null.
         */
        private void loadNextCxn() {
            // Each loop step consumes one cell id; the loop ends only when a connection is loaded
            // or the last pass is exhausted.
            while (true) {
            	if(d_nextId == getCellCount()) {
            		if (d_nextDir == 3) {
            			d_currentCxn = null;
            			return;
            		} else {
            			d_nextId = 0;
            			switch (d_nextDir) {
            			case 1:
            				d_nextDir = 2;
            				break;
            			case 2:
            				d_nextDir = 3;
            				break;
            			default:
            				assert(false);
            				break;
            			}
            			// The recursive call starts the new pass at id 0; it nests at most two
            			// levels deep because there are only three passes.
            			loadNextCxn();
            			return;
            		}
                }
            	
            	int dir = d_nextDir;
                int cellId = d_nextId;
                int nextCell = getConnectedCellId(d_nextId, d_nextDir);

                // The id advances before loadCxn runs, so the next call resumes after this cell
                // whether or not a connection was found.
                ++d_nextId;

                if (nextCell != -1 && loadCxn(cellId, nextCell, dir)) {
                    return;
                }
            }
        }
        
    }
    
    /**
     * Starts the inherited search from a sector that covers the whole mesh.
     */
    public void findCells(ITest<AABox> test, IResult<ICell> result) {
        findCells(test, result, new SearchSector());
    }
    
    /**
     * A box of grid-line index ranges, each half-open over cells, so xmin..xmax covers cells xmin
     * to xmax-1. Its bounds are fixed at construction from the grid lines and the layer z range.
     */
    private class SearchSector implements ALayeredMesh.ISearchSector {
        public final int xmin, xmax;
        public final int ymin, ymax;
        public final int zmin, zmax;
        public final AABox bounds;
            
        public SearchSector() {
            // The limits nx, ny and the layer count make the root sector span every cell.
            this(0, d_xs.length - 1, 0, d_ys.length - 1, 0, d_zs.length - 1);
        }
        
        public SearchSector(
                int xmin, int xmax, 
                int ymin, int ymax, 
                int zmin, int zmax) 
        {
            this.xmin = xmin; this.xmax = xmax;
            this.ymin = ymin; this.ymax = ymax;
            this.zmin = zmin; this.zmax = zmax;
            
            // The vertical extent is read from the getZBounds array: entry 2*zmin for the bottom
            // and entry 2*zmax+1 for the top.
            float[] zs = getZBounds();
            float minZ = zs[2 * zmin];
            float maxZ = zs[2 * zmax + 1];
            this.bounds = new AABox(
                    d_xs[xmin], d_ys[ymin], minZ,
                    d_xs[xmax], d_ys[ymax], maxZ);
        }


        public AABox getBounds() {
            return bounds;
        }

        public void subdivide(Deque<ISearchSector> stack) {
            // Integer midpoints split each axis; 0..5 splits into 0..2 and 2..5. A range of width
            // 1 has mid equal to min, so 3..4 gives 3..3, which is skipped as empty, and 3..4. Up
            // to eight children are pushed, fewer when an axis cannot be split.
            int xmid = (xmin + xmax) / 2;
            int ymid = (ymin + ymax) / 2;
            int zmid = (zmin + zmax) / 2;
            // Generate the 8 subsectors
            int[][] xrngs = new int[][] {
                {xmin, xmid}, {xmid, xmax}
            };
            int[][] yrngs = new int[][] {
                {ymin, ymid}, {ymid, ymax}
            };
            int[][] zrngs = new int[][] {
                {zmin, zmid}, {zmid, zmax}
            };
                    
            for(int[] xrng : xrngs) {
                if(xrng[0] >= xrng[1])
                    continue;
                for(int[] yrng : yrngs) {
                    if(yrng[0] >= yrng[1])
                        continue;
                    for(int[] zrng : zrngs) {
                        if(zrng[0] >= zrng[1])
                            continue;
                        stack.push(new SearchSector(
                                xrng[0], xrng[1], 
                                yrng[0], yrng[1], 
                                zrng[0], zrng[1]));
                    }
                }
            }
        }

        /**
         * A leaf holds exactly one cell; every axis of width two or more shrinks on each
         * subdivision, so sectors converge to this.
         */
        public boolean isLeaf() {
            return xmax - xmin == 1 && ymax - ymin == 1 && zmax - zmin == 1;
        }

        /**
         * Marks every cell in the sector with the same containment, including cells of zero
         * volume.
         */
        public void getCells(IResult<ICell> result, Containment containment) {
            for(int x = xmin; x < xmax; ++x) {
                for(int y = ymin; y < ymax; ++y) {
                    for(int z = zmin; z < zmax; ++z) {
                        ICell cell = getCell(getCellId(x, y, z));
                        result.mark(cell, containment);
                    }
                }
            }
        }
    }
    
    protected Iterator<IConnection> iterateConnections(IConnectionFilter filter) {
        return new ConnectionIterator(filter);
    }
    
    /**
     * One column for each (i, j) cell position in plan view.
     */
    public int getNumColumns() {
        return (d_xs.length - 1) * (d_ys.length - 1);
    }
    
    /**
     * Gets vertex column by x, y index.
     */
    protected int getVertColumn(int x, int y) {
        // Vertex columns sit on grid-line intersections, row by row with nx+1 per row; with 4 x
        // lines, (2, 1) maps to 1*4 + 2 = 6.
        return y * d_xs.length + x;
    }
    
    protected int getNumVertColumns() {
        return d_xs.length * d_ys.length;
    }
    
    /**
     * Inverse of getVertColumn: 6 with 4 x lines gives y = 6/4 = 1 and x = 6%4 = 2.
     */
    protected Point2d getLayerVert(int vertColumn) {
        assert vertColumn >= 0 && vertColumn < getNumVertColumns();
        int y = vertColumn / d_xs.length;
        int x = vertColumn % d_xs.length;
        return new Point2d(d_xs[x], d_ys[y]);
    }
    
    /**
     * Every column is an axis-aligned rectangle, so this holds for any id.
     */
    protected boolean isColumnConvex(int columnId) {
        return true;
    }
    
    /**
     * Passes the layer index and the packed vertex column to the superclass.
     */
    protected Point3d getVert(int x, int y, int z) {
        return super.getVert(z, getVertColumn(x, y));
    }
    
    /**
     * Face numbers match getConnectedCell's orientation codes for the neighbour on the higher
     * side: 1 is +x, 2 is +y and 5 is the next layer.
     */
    protected int getSharedFace(int cell0, int cell1, int orientation) {
        // Orientations 1, 2 and 3 are the x, y and z directions;
        // the z direction maps to face 5.
        assert(isOrientationConsistent(cell0, cell1, orientation));
        switch (orientation) {
        case 1:
            return 1;
        case 2:
            return 2;
        case 3:
            return 5;
        default:
            String msg = String.format("Unknown orientation: %d", orientation);
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Requires cell1 to lie on the positive side of cell0 along the axis, which is the order
     * ConnectionIterator produces.
     */
    private boolean isOrientationConsistent(int cell0, int cell1, int orientation) {
        Point3i ijk0 = getCellIJK(cell0);
        Point3i ijk1 = getCellIJK(cell1);
        
        switch (orientation) {
        case 1:
            return ijk0.x < ijk1.x;
        case 2:
            return ijk0.y < ijk1.y;
        case 3:
            return ijk0.z < ijk1.z;
        default:
            return false;
        }
    }

    /**
     * Accesses cell by indices.  If any index is out of bounds,
     * then returns null.
     */
    public Cell getCell(int i, int j, int k) {
        // Unlike getCellId, this rejects indices outside the grid, so callers can probe neighbours
        // such as i - 1 without checks of their own.
        if(i < 0 || i >= getNx() 
                || j < 0 || j >= getNy() 
                || k < 0 || k >= getNumLayers()) 
        {
            return null;
        }
        
        int id = getCellId(i, j, k);
        assert(id >= 0 && id < getCellCount());
        return new Cell(this, id);
    }
    
    /**
     * Packs with i fastest and does no bounds checking: with nx = 3 and ny = 2, (1, 1, 2) maps to
     * 1 + 3 + 12 = 16.
     */
    protected int getCellId(int i, int j, int k) {
    	int nx = d_xs.length - 1;
        return i + j * nx + k * nx * (d_ys.length - 1);
    }

    /** 
     * Always treats the two cells as equal.
     */
    public boolean compareCell(Cell cell0, Cell cell1) {
    	return true;
    }
    
    /**
     * Returns null for other cell types and for ids outside the mesh instead of throwing.
     */
    public Point3i getCellIJK(ICell cell) {
        if (!(cell instanceof Cell)) {
            return null;
        }
        Cell lc = (Cell) cell;
        if(lc.d_id < 0 || lc.d_id >= getCellCount()) {
            return null;
        }
        
        return getCellIJK(lc.d_id);
    }

    /**
     * Reverses getCellId: with nx = 3 and ny = 2, id 16 gives k = 16/6 = 2 with remainder 4, then
     * j = 4/3 = 1 and i = 4%3 = 1.
     */
    protected Point3i getCellIJK(int cellId) {
        // Compute ijk.
        int nx = d_xs.length - 1;
        int ny = d_ys.length - 1;
        int k = cellId / (nx * ny);
        int localId = cellId % (nx * ny);
        int j = localId / nx;
        int i = localId % nx;
        return new Point3i(i, j, k);
    }

    /**
     * The logical rectangular cell.
     */
    public static class Cell extends ALayeredMesh.LayeredCell {
    	static final long serialVersionUID = 4851981117878751962L;
    	public Cell(MeshRect mesh, int id) {
            super(mesh, id);
        }

        /**
         * Only cells of this class reach the superclass comparison, so a cell of another layered
         * mesh type never matches.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof MeshRect.Cell)) {
                return false;
            }
            return super.equals(obj);
        }

        protected MeshRect mesh() {
            return (MeshRect) d_mesh;
        }

        public String toString() {
            return String.format("Cell[%s]", 
                    mesh().getCellIJK(d_id).toString());
        }

        /**
         * Column centre in plan view: with xs[1] = 2 and xs[2] = 5, the sum 7 is halved to 3.5.
         */
        public Point2d getLayerNode() {
            // Get mesh.
            MeshRect mesh = mesh();
            // Get my ijk.
            Point3i ijk = mesh.getCellIJK(d_id);
            
            // *2 centroid
            double x = mesh.d_xs[ijk.x] + mesh.d_xs[ijk.x + 1];
            // *2 centroid
            double y = mesh.d_ys[ijk.y] + mesh.d_ys[ijk.y + 1];
            
            return new Point2d(0.5 * x, 0.5 * y);
        }

        /**
         * Plan-view column width and depth, taken from the bounding grid lines.
         */
        public Point2d getLayerSpacing2D() {
            // Get mesh.
            MeshRect mesh = mesh();
    
            // Get my ijk.
            Point3i myIJK = mesh.getCellIJK(d_id);

            double x = (mesh.d_xs[myIJK.x + 1] - mesh.d_xs[myIJK.x]);
            double y = (mesh.d_ys[myIJK.y + 1] - mesh.d_ys[myIJK.y]);
            
            return new Point2d(x, y);
        }
        
        /**
         * Thickness comes from the mesh-wide layer boundary values in d_zs, so every column in a
         * layer reports the same value.
         */
        public Point3d getLayerSpacing3D() {
            // Get mesh.
            MeshRect mesh = mesh();
    
            // Get my ijk.
            Point3i myIJK = mesh.getCellIJK(d_id);

            double x = (mesh.d_xs[myIJK.x + 1] - mesh.d_xs[myIJK.x]);
            double y = (mesh.d_ys[myIJK.y + 1] - mesh.d_ys[myIJK.y]);
            double z = (mesh.d_zs[myIJK.z + 1].getValue() - mesh.d_zs[myIJK.z].getValue());
            
            return new Point3d(x, y, z);
        }
        
        /**
         * A rectangle contains its own centre, so the centre serves as the classification point.
         */
        public Point2d getLayerClassifyPoint() {
            return getLayerNode();
        }
        
        /**
         * Returns the four vertex columns of the cell's layer face.
         */
        public int[] getLayerFace() {
            MeshRect mesh = mesh();
            // Get my ijk.
            Point3i ijk = mesh.getCellIJK(d_id);
            // Corners go (i,j), (i+1,j), (i+1,j+1), (i,j+1), which runs counter-clockwise when the
            // grid-line coordinates increase.
            int[] face = new int[4];
            face[0] = mesh.getVertColumn(ijk.x, ijk.y);
            face[1] = mesh.getVertColumn(ijk.x + 1, ijk.y);
            face[2] = mesh.getVertColumn(ijk.x + 1, ijk.y + 1);
            face[3] = mesh.getVertColumn(ijk.x, ijk.y + 1);
            return face;
        }
    }
        
    /**
     * Gets a connection between two rect mesh cells.
     */
    protected IConnection getConnection(
            MeshRect.Cell cell0, MeshRect.Cell cell1, int orientation) 
    {
        // The shared face index is derived from the orientation; the iterator skips a null result.
        return Connection.create(this, cell0, cell1,
                getSharedFace(cell0.d_id, cell1.d_id, orientation),
                orientation);
    }
    

    /**
     * Cells are connected when they are plan-view neighbours in the same layer, or when they share
     * a column and cell1 is the cell getNextZCell reaches from cell0's layer with step dz.
     * Diagonal neighbours and cells further apart are never connected.
     */
    public boolean areConnected(ICell cell0, ICell cell1) {
        if(!(cell0 instanceof MeshRect.Cell))
            return false;
        if(!(cell1 instanceof MeshRect.Cell))
            return false;
        MeshRect.Cell lcell0 = (MeshRect.Cell) cell0;
        MeshRect.Cell lcell1 = (MeshRect.Cell) cell1;
        
        Point3i ijk0 = getCellIJK(lcell0.d_id); 
        Point3i ijk1 = getCellIJK(lcell1.d_id);
        // Manhattan distance in the x-y plane.
        int dd = Math.abs(ijk0.x - ijk1.x) + Math.abs(ijk0.y - ijk1.y);
        if(dd == 1)
            return ijk0.z == ijk1.z;
        if(dd == 0) {
            // Might be connected by pinch.
            int dz = ijk1.z - ijk0.z;
            ICell cell2 = getNextZCell(columnOf(cell0), ijk0.z, dz);
            return cell1.equals(cell2);
        }
        
        return false;
    }

    /**
     * Decodes the id inline the same way getCellIJK does. Plan-view steps return null at the grid
     * edge; vertical steps call getNextZCell from the cell's column and layer.
     */
    public ICell getConnectedCell(ICell cell, int orientation) {
        if (!(cell instanceof Cell)) {
            return null;
        }
        Cell lc = (Cell) cell;
        if(lc.d_id < 0 || lc.d_id >= getCellCount()) {
            return null;
        }
        
        int nx = d_xs.length - 1;
        int ny = d_ys.length - 1;
        int k = lc.d_id / (nx * ny);
        int columnId = lc.d_id % (nx * ny);
        int j = columnId / nx;
        int i = columnId % nx;
        
        // 0 to 3 are neighbours within the layer, 4 and 5 the previous and next layer.
        switch (orientation) {
        case 0:
            // Orientation 0 moves to j - 1, which is nx ids lower.
            return j == 0 ? null : new Cell(this, lc.d_id - nx);
        case 1:
            return i == nx - 1 ? null : new Cell(this, lc.d_id + 1);
        case 2:
            return j == ny - 1 ? null : new Cell(this, lc.d_id + nx);
        case 3:
            return i == 0 ? null : new Cell(this, lc.d_id - 1);
        case 4:
        	return getNextZCell(columnId, k, -1);
        case 5:
        	return getNextZCell(columnId, k, 1);
        default:
            return null;
        }

    }
	  
	  /**
	   * Writes a text export in two sections. COORD has one line per grid-line intersection giving
	   * its x and y with the top and bottom layer values; ZCORN lists labelled depths. The writer
	   * is closed before checkError so buffered output is flushed first.
	   */
	  public void writeCornerPointGrid(String cornerPointFile) throws IOException {
		    
		    try {
		    	PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(cornerPointFile)));

				double zmin = d_zs[0].getValue();
				double zmax = d_zs[d_zs.length-1].getValue();
				    
				    writer.println("COORD");
				    // These are grid-line and boundary counts, each one more than the cell count
				    // on its axis.
				    writer.printf("i_j_k, %d, %d, %d\n", d_xs.length, d_ys.length, d_zs.length);
				    writer.println("j(y), i(x), d_xs[i], d_ys[j], zmax, d_xs[i], d_ys[j], zmin");
				    // write coordinates
				    for(int j = 0; j < getNy() + 1; j++){
				    	for(int i = 0; i < getNx() + 1; i++){
				    		

							// j is the outer loop, so the lines run along x for each y in turn.
							writer.printf("%d, %d, %f, %f, %f, %f, %f, %f\n", 
									j,i,
									d_xs[i],d_ys[j],zmax, 
									d_xs[i],d_ys[j],zmin);
				    	}
				    }
				    
				    writer.printf("ZCORN \n");
    				// write z corners. two at top, two at bottom.
				    int zc = d_zs.length - 1;
					
					// The three array lengths are also echoed to standard output.
					System.out.printf("\nd_xs.length %d \n",d_xs.length);
					System.out.printf("d_ys.length %d \n",d_ys.length);
					System.out.printf("d_zs.length %d \n",d_zs.length);
					boolean z_toggle = false;
					// Walks the z boundaries from the top index down to 0, and within each
					// boundary the y and x grid lines. The toggles visit each interior index twice
					// and each end index once, so a node shared by two neighbouring cells is
					// written once for each. Example: 3 xs, 2 ys and 2 zs give z order 1, 0, y
					// order 0, 1 and x order 0, 1, 1, 2, for 16 values in all.
					while( zc >= 0){
						
						boolean y_toggle = false;
						int yc = 0;
						while( yc < d_ys.length){
							
							boolean x_toggle = false;
							
							int xc = 0;
							while( xc < d_xs.length){
								
								writer.printf("%d_%d_%d,%f, ", xc,yc,zc,d_zs[zc].getValue());	
								// Index nx is visited once per row, so each x pass ends with
								// exactly one line break.
								if (xc == getNx()){
									writer.printf("\n");
								}
								
								
								// Index 0 turns the toggle on and advances. Each interior index
								// then prints once with the toggle on, which turns it off and
								// stays, and once more with it off, which turns it on and
								// advances.
								if (xc == d_xs.length - 1){
									// don't double count i = x_count -1
									xc++;
								}else if (x_toggle == false){
									x_toggle = true;
									xc++;
								}else{
									x_toggle = false;
								}
							}
							
							if (yc == d_ys.length - 1){
								// don't double count i = y_count -1
								yc++;
							}else if (y_toggle == false){
								y_toggle = true;
								yc++;
							}else{
								y_toggle = false;
							}
						
						}
					    
					    if (zc == 0){
							// don't double count z = 0
					    	zc--;
						}else if(z_toggle == false){
							z_toggle = true;
							zc--;
						}else{
							z_toggle = false;
						}
					}

			    writer.close();
			    // PrintWriter keeps its write errors to itself.
			    if (writer.checkError()) throw new IOException("Unable to write " + cornerPointFile);
		    	
		    } catch (Exception e) {

		      // Any failure inside the try, including the IOException raised after checkError, is
		      // printed, shown in a warning dialog and rethrown as an IOException with a fixed
		      // message that does not carry the original cause.
		      e.printStackTrace();
		      JOptionPane.showMessageDialog(null, e.getMessage(), "Warning", JOptionPane.WARNING_MESSAGE);

		      throw new IOException("File in use.");
		    }
		  }
}
