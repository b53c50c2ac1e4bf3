/*
 * Writes mesh results as ASCII VTK XML UnstructuredGrid (.vtu) files. createGrid turns the mesh
 * into a VtuGrid of deduplicated points, cells with VTK type codes, and a cellMap back to mesh
 * cell indices. writeVtu then streams the header, points, cells, per-cell scalar data and footer
 * in that order. writeVtuVectors builds the same base grid and appends anchor points (cell nodes
 * or centroids) that have no cells of their own. It then writes point data padded with zeros for
 * the mesh points, so every array has one entry per point; in WEDGES mode only the anchors are
 * written. Glyph lengths come from computeObvaLioGlyphScale around a base size that
 * getDefaultVectorSize measures from the grid's first cell.
 */
package obvalio.mesh;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import obvalio.gui.ObvaLio;
import obvalio.results.Data3D;
import obvalio.results.FluxUtil;
import obvalio.results.IFluxData3D;
import obvalio.value.Value;

/**
 * All members are static, and each export builds its own VtuGrid instances, so no grid state
 * persists between calls.
 */
public final class VtuExportUtil {

    private VtuExportUtil() {}

    /**
     * createGrid consults this only for a MeshVoronoi, so a MeshRect export ignores it;
     * writeVtuVectors, however, branches on WEDGES for any mesh.
     */
    public enum VoronoiExportMode {
        /**
         * Exports Voronoi cells as VTK polyhedra.
         */
        POLYHEDRON,
        /**
         * Exports the faces of each Voronoi cell as VTK polygons.
         */
        POLYGON_SURFACE,
        /**
         * Exports each Voronoi cell as VTK wedge cells built from its layer face and cell node.
         */
        WEDGES
    }

    /**
     * Uses POLYHEDRON mode, so a Voronoi mesh is written as one polyhedron per active cell.
     */
    public static void writeVtu(File file, Data3D data, int timeIndex) throws IOException {
        writeVtu(file, data, timeIndex, VoronoiExportMode.POLYHEDRON);
    }

    /**
     * A null data object or mesh throws IllegalArgumentException before the file is opened.
     * Unsupported mesh types throw from createGrid, which also runs before the writer is created,
     * so no file is created in these cases.
     */
    public static void writeVtu(File file, Data3D data, int timeIndex, VoronoiExportMode mode) throws IOException {
        if (data == null) {
            throw new IllegalArgumentException("No results data available.");
        }

        IMesh mesh = data.getMesh();
        if (mesh == null) {
            throw new IllegalArgumentException("No mesh available.");
        }

        VtuGrid grid = createGrid(mesh, mode);

        // try-with-resources flushes and closes the writer even when a write throws.
        try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
            writeHeader(out, grid);
            writePoints(out, grid);
            writeCells(out, grid);
            // grid.cellMap holds one mesh cell index per VTK cell, so in POLYGON_SURFACE or WEDGES
            // mode a mesh cell's values repeat on each of its faces or wedges.
            writeCellData(out, mesh, data, timeIndex, grid.cellMap);
            writeFooter(out);
        }
    }
    
    /**
     * Defaults are slot -1, which falls back to the first flux variable, scale 1 and ratio 3. The
     * NaN bounds give every non-zero selected vector the default glyph length, and clamp is off.
     */
    public static void writeVtuVectors(File file, Data3D data, int timeIndex, boolean toConnections) throws IOException {
        writeVtuVectors(file, data, timeIndex, toConnections, -1, 1.0, 3.0, Double.NaN, Double.NaN, false);
    }

    public static void writeVtuVectors(File file, Data3D data, int timeIndex, boolean toConnections, int vectorSlot, double scale, double ratio, double minMagnitude, double maxMagnitude, boolean clamp) throws IOException {
        writeVtuVectors(file, data, timeIndex, toConnections, vectorSlot, scale, ratio, minMagnitude, maxMagnitude, clamp, VoronoiExportMode.POLYHEDRON);
    }

    /**
     * Null data, data without flux results and a null mesh are all rejected before any file is
     * opened. The cast to IFluxData3D is only reached after FluxUtil.hasFluxData returned true.
     */
    public static void writeVtuVectors(File file, Data3D data, int timeIndex, boolean toConnections, int vectorSlot, double scale, double ratio, double minMagnitude, double maxMagnitude, boolean clamp, VoronoiExportMode mode) throws IOException {
        if (data == null) {
            throw new IllegalArgumentException("No results data available.");
        }

        if (!FluxUtil.hasFluxData(data)) {
            throw new IllegalArgumentException("No vector results are available for this timestep.");
        }

        IFluxData3D fluxData = (IFluxData3D) data;
        IMesh mesh = data.getMesh();
        if (mesh == null) {
            throw new IllegalArgumentException("No mesh available.");
        }

        // WEDGES writes no mesh geometry: the file holds only anchor points, each a one-point VTK
        // vertex cell, carrying glyph data.
        if (mode == VoronoiExportMode.WEDGES) {
            VtuGrid wedgeGrid = createGrid(mesh, VoronoiExportMode.WEDGES);
            // With toConnections the anchors are the centroid of every wedge, so a mesh cell gets
            // several. Otherwise a Voronoi mesh gets each distinct cell node once. A MeshRect gets
            // hexahedra from createGrid whatever the mode, so it falls to cell centroids.
            VtuGrid displayGrid = toConnections ? createCellCenterGrid(wedgeGrid) : ((mesh instanceof MeshVoronoi) ? createVoronoiCellCenterGrid((MeshVoronoi) mesh, wedgeGrid) : createCellCenterGrid(wedgeGrid));
            // Measured on the wedge grid, because the display grid's one-point cells have zero
            // extent and would always give the fallback size 1.
            double obvaLioVectorSize = getDefaultVectorSize(wedgeGrid);

            try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
                writeHeader(out, displayGrid);
                writePoints(out, displayGrid);
                writeCells(out, displayGrid);
                // The anchors are the only points here, so displayGrid.cellMap lines up with the
                // points directly and needs no padding.
                writeDisplayConnectionPointData(out, mesh, fluxData, timeIndex, displayGrid.cellMap, vectorSlot, scale, ratio, minMagnitude, maxMagnitude, clamp, obvaLioVectorSize);
                writeFooter(out);
            }
            return;
        }

        if (toConnections) {
            VtuGrid baseGrid = createGrid(mesh, mode);
            // For a Voronoi mesh the anchors are wedge centroids even when mode is POLYHEDRON or
            // POLYGON_SURFACE; other meshes use the centroids of their base cells.
            VtuGrid connectionGrid = (mesh instanceof MeshVoronoi) ? createCellCenterGrid(createFromMeshVoronoiWedges((MeshVoronoi) mesh)) : createCellCenterGrid(baseGrid);

            // Taken before appendPoints: mesh points keep indices 0 to basePointCount-1 and the
            // anchors follow, which is the layout writeCellVectorsWithMesh pads against.
            int basePointCount = baseGrid.points.size();
            // The appended anchors get no cells and only raise NumberOfPoints, so this must run
            // before writeHeader.
            appendPoints(baseGrid, connectionGrid);
            // Uses baseGrid's first cell, which is a mesh cell; the appended anchors add no cells
            // and do not change it.
            double obvaLioVectorSize = getDefaultVectorSize(baseGrid);

            try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
                writeHeader(out, baseGrid);
                writePoints(out, baseGrid);
                writeCells(out, baseGrid);
                writeCellVectorsWithMesh(out, fluxData, timeIndex, basePointCount, connectionGrid.cellMap, vectorSlot, scale, ratio, minMagnitude, maxMagnitude, clamp, obvaLioVectorSize);
                writeFooter(out);
            }
            return;
        }

        VtuGrid baseGrid = createGrid(mesh, mode);
        // Without toConnections a Voronoi mesh anchors one point at each distinct cell node; other
        // meshes use base-cell centroids.
        VtuGrid cellGrid = (mesh instanceof MeshVoronoi) ? createVoronoiCellCenterGrid((MeshVoronoi) mesh, baseGrid) : createCellCenterGrid(baseGrid);

        int basePointCount = baseGrid.points.size();
        // Same layout as the toConnections branch: mesh points first, then anchors in cellGrid
        // order.
        appendPoints(baseGrid, cellGrid);
        double obvaLioVectorSize = getDefaultVectorSize(baseGrid);

        try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
            writeHeader(out, baseGrid);
            writePoints(out, baseGrid);
            writeCells(out, baseGrid);
            writeCellVectorsWithMesh(out, fluxData, timeIndex, basePointCount, cellGrid.cellMap, vectorSlot, scale, ratio, minMagnitude, maxMagnitude, clamp, obvaLioVectorSize);
            writeFooter(out);
        }
    }

    /**
     * Point data for basePointCount mesh points followed by one point per flux connection, in
     * connection order. Mesh points get -1 in ConnectionId, CellA and CellB, and zero vectors.
     * Each flux variable is glyph-scaled over its own magnitude range without clamping.
     */
    private static void writeConnectionVectorsWithMesh(BufferedWriter out, IFluxData3D fluxData, int timeIndex, int basePointCount, double scale, double ratio, double obvaLioVectorSize) throws IOException {
        out.write("      <PointData>\n");

        int connectionCount = fluxData.getNumFluxConnections();
        int totalPoints = basePointCount + connectionCount;

        List<Integer> fluxConnectionMap = new ArrayList<>(totalPoints);
        List<Integer> cellIndexA = new ArrayList<>(totalPoints);
        List<Integer> cellIndexB = new ArrayList<>(totalPoints);

        for (int i = 0; i < basePointCount; i++) {
            fluxConnectionMap.add(-1);
            cellIndexA.add(-1);
            cellIndexB.add(-1);
        }

        for (int i = 0; i < connectionCount; i++) {
            fluxConnectionMap.add(i);
            cellIndexA.add(fluxData.getFluxConnectionCellA(i));
            cellIndexB.add(fluxData.getFluxConnectionCellB(i));
        }

        writeIntCellArray(out, "ConnectionId", fluxConnectionMap);
        writeIntCellArray(out, "CellA", cellIndexA);
        writeIntCellArray(out, "CellB", cellIndexB);

        for (int varIndex : fluxData.getFluxVarIndices()) {
            String name = cleanVectorArrayName(fluxData.varIndexToName(varIndex));

            List<Vector3d> vectors = new ArrayList<>(totalPoints);
            List<Double> magnitudes = new ArrayList<>(totalPoints);

            for (int i = 0; i < basePointCount; i++) {
                vectors.add(new Vector3d());
                magnitudes.add(0.0);
            }

            // These start values let the first appended magnitude set both bounds; with no
            // connections they stay as they are, and createPaddedDisplayVectors resets them.
            double minMagnitude = Double.MAX_VALUE;
            double maxMagnitude = -Double.MAX_VALUE;

            for (int i = 0; i < connectionCount; i++) {
                Vector3d vector = fluxData.getFluxConnectionVector(i, timeIndex, varIndex);
                if (vector == null) {
                    vector = new Vector3d();
                } else {
                    // Copied so that zeroing a non-finite vector below changes only this copy.
                    vector = new Vector3d(vector);
                }

                double magnitude = vector.length();
                // A NaN or infinite length becomes a zero vector of magnitude 0, so it counts as 0
                // in the range and gets no glyph.
                if (!Double.isFinite(magnitude)) {
                    magnitude = 0.0;
                    vector.set(0.0, 0.0, 0.0);
                }

                vectors.add(vector);
                magnitudes.add(magnitude);
                minMagnitude = Math.min(minMagnitude, magnitude);
                maxMagnitude = Math.max(maxMagnitude, magnitude);
            }

            List<Vector3d> displayVectors = createPaddedDisplayVectors(vectors, magnitudes, basePointCount, minMagnitude, maxMagnitude, scale, ratio, false, obvaLioVectorSize);

            writeVectorCellArray(out, name, vectors);
            writeDoubleCellArray(out, name + "_Magnitude", magnitudes);
            writeVectorCellArray(out, name + "_DisplayVector", displayVectors);
        }

        out.write("      </PointData>\n");
    }

    /**
     * Writes point data for a grid whose first basePointCount points are mesh points. The
     * remaining points match the entries of wedgeCellPointMap one for one, each entry a mesh cell
     * index. Mesh points get CellId -1 and zero vectors so that every array has one entry per
     * point. The variable in vectorSlot is glyph-scaled over the given bounds, with clamp.
     */
    private static void writeCellVectorsWithMesh(BufferedWriter out, IFluxData3D fluxData, int timeIndex, int basePointCount, List<Integer> wedgeCellPointMap, int vectorSlot, double scale, double ratio, double boundMin, double boundMax, boolean clamp, double obvaLioVectorSize) throws IOException {
        out.write("      <PointData>\n");

        int wedgePointCount = wedgeCellPointMap.size();
        int totalPoints = basePointCount + wedgePointCount;

        List<Integer> wedgeCellIndexMap = new ArrayList<>(totalPoints);

        for (int i = 0; i < basePointCount; i++) {
            wedgeCellIndexMap.add(-1);
        }

        // The anchor entries follow the padding in the same order as the appended points, so entry
        // basePointCount + k belongs to anchor k.
        wedgeCellIndexMap.addAll(wedgeCellPointMap);
        writeIntCellArray(out, "CellId", wedgeCellIndexMap);

        int[] vectorIndices = fluxData.getFluxVarIndices();
        // An out-of-range slot, including the default -1, selects the first flux variable. With no
        // flux variables nothing is selected and the loop below writes nothing.
        int selectedVarIndex = vectorIndices.length == 0 ? -1 : vectorIndices[(vectorSlot < 0 || vectorSlot >= vectorIndices.length) ? 0 : vectorSlot];

        for (int varIndex : vectorIndices) {
            String name = cleanVectorArrayName(fluxData.varIndexToName(varIndex));

            List<Vector3d> vectors = new ArrayList<>(totalPoints);
            List<Double> magnitudes = new ArrayList<>(totalPoints);

            for (int i = 0; i < basePointCount; i++) {
                vectors.add(new Vector3d());
                magnitudes.add(0.0);
            }

            double minMagnitude = Double.MAX_VALUE;
            double maxMagnitude = -Double.MAX_VALUE;

            // Each entry is a mesh cell index passed to getFluxVector; with wedge-centroid anchors
            // a cell's vector repeats once per wedge.
            for (Integer cellIndex : wedgeCellPointMap) {
                Vector3d vector = fluxData.getFluxVector(cellIndex, timeIndex, varIndex);
                if (vector == null) {
                    vector = new Vector3d();
                } else {
                    // Copied so that the zeroing below touches only this copy.
                    vector = new Vector3d(vector);
                }

                double magnitude = vector.length();
                // Non-finite lengths are zeroed, so they enter the range as 0 and produce no
                // glyph.
                if (!Double.isFinite(magnitude)) {
                    magnitude = 0.0;
                    vector.set(0.0, 0.0, 0.0);
                }

                vectors.add(vector);
                magnitudes.add(magnitude);
                minMagnitude = Math.min(minMagnitude, magnitude);
                maxMagnitude = Math.max(maxMagnitude, magnitude);
            }

            boolean selected = varIndex == selectedVarIndex;
            // Only the selected variable uses the caller's bounds and clamp; the others use the
            // range found above with clamp off. With the default NaN bounds, every non-zero
            // selected vector gets the default glyph length.
            List<Vector3d> displayVectors = createPaddedDisplayVectors(vectors, magnitudes, basePointCount, selected ? boundMin : minMagnitude, selected ? boundMax : maxMagnitude, scale, ratio, selected && clamp, obvaLioVectorSize);

            writeVectorCellArray(out, name, vectors);
            writeDoubleCellArray(out, name + "_Magnitude", magnitudes);
            writeVectorCellArray(out, name + "_DisplayVector", displayVectors);
        }

        out.write("      </PointData>\n");
    }

    /**
     * Turns each appended vector into a glyph vector with the same direction and a length from
     * computeObvaLioGlyphScale. Padding entries and zero vectors stay zero, which also avoids
     * dividing by a zero magnitude.
     */
    private static List<Vector3d> createPaddedDisplayVectors(List<Vector3d> vectors, List<Double> magnitudes, int basePointCount, double minMagnitude, double maxMagnitude, double scale, double ratio, boolean clamp, double obvaLioVectorSize) {
        List<Vector3d> displayVectors = new ArrayList<>(vectors.size());

        // Bounds still at their start values mean no appended magnitude was recorded. Resetting
        // them to 0 gives a degenerate range, so computeObvaLioGlyphScale falls back to the
        // default size.
        if (minMagnitude == Double.MAX_VALUE) {
            minMagnitude = 0.0;
            maxMagnitude = 0.0;
        }

        for (int i = 0; i < vectors.size(); i++) {
            Vector3d display = new Vector3d();

            if (i >= basePointCount) {
                double magnitude = magnitudes.get(i);
                if (magnitude > 0.0) {
                    double glyphScale = computeObvaLioGlyphScale(magnitude, scale, ratio, minMagnitude, maxMagnitude, clamp, obvaLioVectorSize);
                    display.set(vectors.get(i));
                    // Scaling by glyphScale / magnitude keeps the direction and sets the length to
                    // glyphScale. Example: (3,4,0) with magnitude 5 and glyph scale 2 becomes
                    // (1.2,1.6,0).
                    display.scale(glyphScale / magnitude);
                }
            }

            displayVectors.add(display);
        }

        return displayVectors;
    }

    /**
     * Point data for a grid made only of anchor points, with one entry per fluxConnectionMap
     * element, each passed to getFluxVector as a mesh cell index. The selected variable's glyphs
     * use the caller's bounds and clamp.
     */
    private static void writeDisplayConnectionPointData(BufferedWriter out, IMesh mesh, IFluxData3D fluxData, int timeIndex, List<Integer> fluxConnectionMap, int vectorSlot, double scale, double ratio, double minMagnitude, double maxMagnitude, boolean clamp, double obvaLioVectorSize) throws IOException {
        out.write("      <PointData>\n");

        writeIntCellArray(out, "CellId", fluxConnectionMap);

        int[] vectorIndices = fluxData.getFluxVarIndices();
        // Without flux variables only CellId is written, and the element is closed here.
        if (vectorIndices.length == 0) {
            out.write("      </PointData>\n");
            return;
        }

        int selectedSlot = vectorSlot;
        // Out-of-range slots, including the default -1, fall back to the first flux variable.
        if (selectedSlot < 0 || selectedSlot >= vectorIndices.length) {
            selectedSlot = 0;
        }

        int selectedVarIndex = vectorIndices[selectedSlot];

        List<Vector3d> displayVectors = new ArrayList<>(fluxConnectionMap.size());

        for (Integer fluxConnection : fluxConnectionMap) {
            Vector3d vector = fluxData.getFluxVector(fluxConnection, timeIndex, selectedVarIndex);
            // A null vector counts as magnitude 0 and keeps a zero display vector.
            double magnitude = (vector == null) ? 0.0 : vector.length();
            double glyphScale = computeObvaLioGlyphScale(magnitude, scale, ratio, minMagnitude, maxMagnitude, clamp, obvaLioVectorSize);

            Vector3d displayVector = new Vector3d();
            // Zero or non-finite magnitudes leave the display vector at zero, so the division
            // below never divides by 0 or NaN.
            if (vector != null && magnitude > 0.0 && Double.isFinite(magnitude)) {
                displayVector.set(vector);
                displayVector.scale(glyphScale / magnitude);
            }

            displayVectors.add(displayVector);
        }

        // Writes every flux variable, each glyph-scaled over its own magnitude range without
        // clamping, but for the selected one, whose glyphs are those above.
        writeVectorArraysWithDisplayScale(out, fluxData, timeIndex, fluxConnectionMap, scale, ratio, obvaLioVectorSize, selectedVarIndex, displayVectors);

        out.write("      </PointData>\n");
    }

    /**
     * Maps a magnitude linearly onto [minGlyphSize, maxGlyphSize], where max/min equals ratio and
     * the mean of the two equals obvaLioVectorSize * scale. Example: size 2, scale 1 and ratio 3
     * give a default of 2, a min of 1 and a max of 3; a magnitude halfway through the range gets
     * 2.
     */
    private static double computeObvaLioGlyphScale(double magnitude, double scale, double ratio, double minMagnitude, double maxMagnitude, boolean clamp, double obvaLioVectorSize) {
        // A non-finite magnitude gets no glyph.
        if (!Double.isFinite(magnitude)) {
            return 0.0;
        }

        // A non-finite or non-positive ratio falls back to 3.
        if (!Double.isFinite(ratio) || ratio <= 0.0) {
            ratio = 3.0;
        }

        double defaultGlyphSize = obvaLioVectorSize * scale;
        // These keep the mean of min and max at the default: min = 2d/(r+1) and max = r*min. With
        // ratio 1, both equal d, giving uniform glyph lengths.
        double minGlyphSize = (defaultGlyphSize * 2.0) / (ratio + 1.0);
        double maxGlyphSize = minGlyphSize * ratio;

        // NaN bounds (the defaults) or a range with max <= min, such as all magnitudes equal, give
        // every vector the default length, and the clamp test below is skipped.
        if (!Double.isFinite(minMagnitude) || !Double.isFinite(maxMagnitude) || maxMagnitude <= minMagnitude) {
            return defaultGlyphSize;
        }

        // With clamp on, magnitudes outside the bounds get length 0, which hides their glyphs.
        if (clamp && (magnitude < minMagnitude || magnitude > maxMagnitude)) {
            return 0.0;
        }

        // Without clamp, values outside the bounds are pinned to the ends: a magnitude above the
        // max gets maxGlyphSize.
        double alpha = (magnitude - minMagnitude) / (maxMagnitude - minMagnitude);

        if (alpha < 0.0) {
            alpha = 0.0;
        }

        if (alpha > 1.0) {
            alpha = 1.0;
        }

        return minGlyphSize + (maxGlyphSize - minGlyphSize) * alpha;
    }

    /**
     * Computes the centroid of a polygon in the xy plane by the shoelace formula, taking z from
     * the first point. For the unit square (0,0),(1,0),(1,1),(0,1), the cross terms sum to 2 (area
     * 1) and the cx and cy sums are 3, giving (0.5,0.5). A signed area below 1e-10 in size, as
     * with collinear points, falls back to the vertex average.
     */
    private static Point3d computeAccurate2DCentroid(List<Point3d> points) {
        double twoAreaSum = 0.0;
        double cxSum = 0.0;
        double cySum = 0.0;

        int n = points.size();

        for (int i = 0; i < n; i++) {
            Point3d a = points.get(i);
            Point3d b = points.get((i + 1) % n);

            double cross = a.x * b.y - b.x * a.y;
            twoAreaSum += cross;
            cxSum += (a.x + b.x) * cross;
            cySum += (a.y + b.y) * cross;
        }

        double area = 0.5 * twoAreaSum;

        if (Math.abs(area) < 1e-10) {
            Point3d average = new Point3d();
            for (Point3d point : points) {
                average.add(point);
            }
            average.scale(1.0 / n);
            return average;
        }

        double cx = cxSum / (6.0 * area);
        double cy = cySum / (6.0 * area);

        return new Point3d(cx, cy, points.get(0).z);
    }

    /**
     * Copies each source point onto the end of target.points. target's cells and cellMap are
     * untouched, so the copies become points without cells.
     */
    private static void appendPoints(VtuGrid target, VtuGrid source) {
        for (Point3d point : source.points) {
            target.points.add(new Point3d(point));
        }
    }

    /**
     * Returns half the bounding-box diagonal of the grid's first cell as the base glyph length; a
     * unit cube gives sqrt(3)/2, about 0.866. An empty grid, a cell of zero extent such as a
     * vertex cell, or a non-finite size gives 1.
     */
    private static double getDefaultVectorSize(VtuGrid grid) {
        if (grid.cells.isEmpty()) {
            return 1.0;
        }

        int[] verts = grid.cells.get(0);

        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;

        for (int vert : verts) {
            Point3d point = grid.points.get(vert);

            minX = Math.min(minX, point.x);
            maxX = Math.max(maxX, point.x);
            minY = Math.min(minY, point.y);
            maxY = Math.max(maxY, point.y);
            minZ = Math.min(minZ, point.z);
            maxZ = Math.max(maxZ, point.z);
        }

        double dx = Math.abs(maxX - minX);
        double dy = Math.abs(maxY - minY);
        double dz = Math.abs(maxZ - minZ);

        double size = Math.sqrt(dx * dx + dy * dy + dz * dz) / 2.0;

        return (size > 0.0 && Double.isFinite(size)) ? size : 1.0;
    }

    /**
     * Opens the VTKFile, UnstructuredGrid and Piece elements, which writeFooter closes.
     * NumberOfPoints counts every point, including appended anchors without cells. NumberOfCells
     * is the type count, which matches cells.size() because every builder adds one of each per
     * cell.
     */
    private static void writeHeader(BufferedWriter out, VtuGrid grid) throws IOException {
        out.write("<?xml version=\"1.0\"?>\n");
        out.write("<VTKFile type=\"UnstructuredGrid\" version=\"0.1\" byte_order=\"LittleEndian\">\n");
        out.write("  <UnstructuredGrid>\n");
        out.write(String.format(Locale.US, "    <Piece NumberOfPoints=\"%d\" NumberOfCells=\"%d\">\n", grid.points.size(), grid.cellTypes.size()));
    }

    private static void writeFooter(BufferedWriter out) throws IOException {
        out.write("    </Piece>\n");
        out.write("  </UnstructuredGrid>\n");
        out.write("</VTKFile>\n");
    }

    /**
     * Writes all coordinates on one line as x y z triples in grid.points order, which the cell
     * indices refer to.
     */
    private static void writePoints(BufferedWriter out, VtuGrid grid) throws IOException {
        out.write("      <Points>\n");
        out.write("        <DataArray type=\"Float64\" NumberOfComponents=\"3\" format=\"ascii\">\n");
        out.write("          ");

        for (Point3d point : grid.points) {
            out.write(format(point.x));
            out.write(' ');
            out.write(format(point.y));
            out.write(' ');
            out.write(format(point.z));
            out.write(' ');
        }

        out.write("\n");
        out.write("        </DataArray>\n");
        out.write("      </Points>\n");
    }

    private static void writeCells(BufferedWriter out, VtuGrid grid) throws IOException {
        out.write("      <Cells>\n");

        // connectivity lists every cell's point indices back to back; offsets then gives each
        // cell's end position in that list, so two hexahedra give 8 16.
        out.write("        <DataArray type=\"Int32\" Name=\"connectivity\" format=\"ascii\">\n");
        out.write("          ");

        for (int[] cell : grid.cells) {
            for (int vert : cell) {
                out.write(Integer.toString(vert));
                out.write(' ');
            }
        }

        out.write("\n");
        out.write("        </DataArray>\n");

        out.write("        <DataArray type=\"Int32\" Name=\"offsets\" format=\"ascii\">\n");
        out.write("          ");

        int offset = 0;
        for (int[] cell : grid.cells) {
            offset += cell.length;
            out.write(Integer.toString(offset));
            out.write(' ');
        }

        out.write("\n");
        out.write("        </DataArray>\n");

        out.write("        <DataArray type=\"UInt8\" Name=\"types\" format=\"ascii\">\n");
        out.write("          ");

        for (Integer type : grid.cellTypes) {
            out.write(Integer.toString(type));
            out.write(' ');
        }

        out.write("\n");
        out.write("        </DataArray>\n");

        // Only polyhedron grids fill cellFaces; all other grids skip the faces arrays.
        if (!grid.cellFaces.isEmpty()) {
            // faceoffsets must line up with cells one for one, so every cell needs a face list.
            if (grid.cellFaces.size() != grid.cells.size()) {
                throw new IllegalStateException("Polyhedron face count does not match cell count.");
            }

            out.write("        <DataArray type=\"Int32\" Name=\"faces\" format=\"ascii\">\n");
            out.write("          ");

            int value = 0;
            List<Integer> faceOffsets = new ArrayList<>(grid.cellFaces.size());

            // Each cell is written as its face count, then each face's vertex count and point
            // indices. value counts the integers written so far, and its value after a cell is
            // that cell's faceoffset: a cell with two triangles adds 1 + 2*(1+3) = 9.
            for (List<int[]> faces : grid.cellFaces) {
                out.write(Integer.toString(faces.size()));
                out.write(' ');
                value++;

                for (int[] face : faces) {
                    out.write(Integer.toString(face.length));
                    out.write(' ');
                    value++;

                    for (int vert : face) {
                        out.write(Integer.toString(vert));
                        out.write(' ');
                        value++;
                    }
                }

                faceOffsets.add(value);
            }

            out.write("\n");
            out.write("        </DataArray>\n");

            out.write("        <DataArray type=\"Int32\" Name=\"faceoffsets\" format=\"ascii\">\n");
            out.write("          ");

            for (Integer offsetValue : faceOffsets) {
                out.write(Integer.toString(offsetValue));
                out.write(' ');
            }

            out.write("\n");
            out.write("        </DataArray>\n");
        }

        out.write("      </Cells>\n");
    }

    /**
     * Writes one entry per VTK cell, looked up through exportCellIndices (the grid's cellMap): id,
     * centre coordinates, volume, then each scalar variable at timeIndex. Variables that form a
     * flux vector are left out.
     */
    private static void writeCellData(BufferedWriter out, IMesh mesh, Data3D data, int timeIndex, List<Integer> exportCellIndices) throws IOException {
        out.write("      <CellData>\n");

        writeIntCellArray(out, "CellId", exportCellIndices);
        writeCellCenterCoordinateData(out, exportCellIndices, mesh);

        List<Double> volumes = new ArrayList<>(exportCellIndices.size());
        for (Integer cellIndex : exportCellIndices) {
            volumes.add(mesh.getCell(cellIndex).getVolume());
        }

        writeDoubleCellArray(out, "Volume", volumes);

        // Each flux variable index and the next two are treated as one vector's three components.
        Set<Integer> componentVarIndices = getFluxComponentIndices(data);

        for (int varIndex = 0; varIndex < data.getNumVariables(); varIndex++) {
            if (componentVarIndices.contains(varIndex)) {
                continue;
            }

            String name = cleanArrayName(data.varIndexToName(varIndex));

            List<Double> values = new ArrayList<>(exportCellIndices.size());
            for (Integer cellIndex : exportCellIndices) {
                values.add(data.getCellValue(cellIndex, timeIndex, varIndex));
            }

            writeDoubleCellArray(out, name, values);
        }

        out.write("      </CellData>\n");
    }

    /**
     * Writes the cell centres as three separate Float64 arrays for x, y and z. Each array calls
     * getCellCenter again, so a vertex-averaged centre is computed three times per cell.
     */
    private static void writeCellCenterCoordinateData(BufferedWriter out, List<Integer> exportCellIndices, IMesh mesh) throws IOException {
        out.write("        <DataArray type=\"Float64\" Name=\"X Center\" format=\"ascii\">\n");
        out.write("          ");

        for (Integer cellIndex : exportCellIndices) {
            Point3d center = getCellCenter(mesh, cellIndex);
            out.write(format(center.x));
            out.write(' ');
        }

        out.write("\n");
        out.write("        </DataArray>\n");

        out.write("        <DataArray type=\"Float64\" Name=\"Y Center\" format=\"ascii\">\n");
        out.write("          ");

        for (Integer cellIndex : exportCellIndices) {
            Point3d center = getCellCenter(mesh, cellIndex);
            out.write(format(center.y));
            out.write(' ');
        }

        out.write("\n");
        out.write("        </DataArray>\n");

        out.write("        <DataArray type=\"Float64\" Name=\"Z Center\" format=\"ascii\">\n");
        out.write("          ");

        for (Integer cellIndex : exportCellIndices) {
            Point3d center = getCellCenter(mesh, cellIndex);
            out.write(format(center.z));
            out.write(' ');
        }

        out.write("\n");
        out.write("        </DataArray>\n");
    }

    /**
     * Layered meshes use the cell's node as the centre. Other meshes average the cell's vertices,
     * so a unit cube's eight corners give (0.5,0.5,0.5).
     */
    private static Point3d getCellCenter(IMesh mesh, int cellIndex) {
        if (mesh instanceof ALayeredMesh) {
            ALayeredMesh layeredMesh = (ALayeredMesh) mesh;
            ALayeredMesh.LayeredCell cell = (ALayeredMesh.LayeredCell) layeredMesh.getCell(cellIndex);
            return new Point3d(cell.getNode());
        }

        int[] verts = mesh.getCell(cellIndex).getVerts();
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;

        for (int vert : verts) {
            Point3d vertex = mesh.getVert(vert);
            x += vertex.x;
            y += vertex.y;
            z += vertex.z;
        }

        int count = verts.length;
        return new Point3d(x / count, y / count, z / count);
    }

    /**
     * Point data with one entry per flux connection in index order: the connection id, its two
     * cell indices, and each flux variable's raw vector, with null vectors written as zero. No
     * magnitude or glyph arrays are written.
     */
    private static void writeConnectionPointData(BufferedWriter out, IFluxData3D fluxData, int timeIndex) throws IOException {
        out.write("      <PointData>\n");

        int fluxConnectionCount = fluxData.getNumFluxConnections();

        List<Integer> fluxConnectionMap = new ArrayList<>(fluxConnectionCount);
        List<Integer> cellIndexA = new ArrayList<>(fluxConnectionCount);
        List<Integer> cellIndexB = new ArrayList<>(fluxConnectionCount);

        for (int i = 0; i < fluxConnectionCount; i++) {
            fluxConnectionMap.add(i);
            cellIndexA.add(fluxData.getFluxConnectionCellA(i));
            cellIndexB.add(fluxData.getFluxConnectionCellB(i));
        }

        writeIntCellArray(out, "ConnectionId", fluxConnectionMap);
        writeIntCellArray(out, "CellA", cellIndexA);
        writeIntCellArray(out, "CellB", cellIndexB);

        for (int varIndex : fluxData.getFluxVarIndices()) {
            String name = cleanVectorArrayName(fluxData.varIndexToName(varIndex));

            List<Vector3d> vectors = new ArrayList<>(fluxConnectionCount);
            for (int i = 0; i < fluxConnectionCount; i++) {
                Vector3d vector = fluxData.getFluxConnectionVector(i, timeIndex, varIndex);
                vectors.add(vector == null ? new Vector3d() : vector);
            }

            writeVectorCellArray(out, name, vectors);
        }

        out.write("      </PointData>\n");
    }

    /**
     * Cell data for each exported cell: CellId, Volume and, through
     * writeVectorArraysWithDisplayScale, every flux variable's vectors, magnitudes and glyph
     * vectors. The selected variable's glyphs use the caller's bounds and clamp.
     */
    private static void writeVectorCellData(BufferedWriter out, IMesh mesh, IFluxData3D fluxData, int timeIndex, List<Integer> exportCellIndices, int vectorSlot, double scale, double ratio, double minMagnitude, double maxMagnitude, boolean clamp, double obvaLioVectorSize) throws IOException {
        out.write("      <CellData>\n");

        writeIntCellArray(out, "CellId", exportCellIndices);

        List<Double> volumes = new ArrayList<>(exportCellIndices.size());
        for (Integer cellIndex : exportCellIndices) {
            volumes.add(mesh.getCell(cellIndex).getVolume());
        }

        writeDoubleCellArray(out, "Volume", volumes);

        int[] vectorIndices = fluxData.getFluxVarIndices();
        int selectedSlot = vectorSlot;
        // An out-of-range slot, including -1, falls back to the first flux variable.
        if (selectedSlot < 0 || selectedSlot >= vectorIndices.length) {
            selectedSlot = 0;
        }

        int selectedVarIndex = vectorIndices[selectedSlot];

        List<Vector3d> displayVectors = new ArrayList<>(exportCellIndices.size());

        for (Integer cellIndex : exportCellIndices) {
            Vector3d vector = fluxData.getFluxVector(cellIndex, timeIndex, selectedVarIndex);
            double magnitude = (vector == null) ? 0.0 : vector.length();
            double glyphScale = computeObvaLioGlyphScale(magnitude, scale, ratio, minMagnitude, maxMagnitude, clamp, obvaLioVectorSize);

            Vector3d displayVector = new Vector3d();
            if (vector != null && magnitude > 0.0 && Double.isFinite(magnitude)) {
                displayVector.set(vector);
                displayVector.scale(glyphScale / magnitude);
            }

            displayVectors.add(displayVector);
        }

        writeVectorArraysWithDisplayScale(out, fluxData, timeIndex, exportCellIndices, scale, ratio, obvaLioVectorSize, selectedVarIndex, displayVectors);

        out.write("      </CellData>\n");
    }

    /**
     * Writes three arrays for each flux variable: raw vectors, magnitudes and display vectors.
     * Display vectors are scaled over the variable's own magnitude range without clamp. For the
     * selected variable they are replaced by selectedDisplayVectors, which the caller built with
     * its own bounds. All lists follow exportCellIndices, so they line up with the caller's CellId
     * array.
     */
    private static void writeVectorArraysWithDisplayScale(BufferedWriter out, IFluxData3D fluxData, int timeIndex, List<Integer> exportCellIndices, double scale, double ratio, double obvaLioVectorSize, int selectedVarIndex, List<Vector3d> selectedDisplayVectors) throws IOException {
        for (int varIndex : fluxData.getFluxVarIndices()) {
            String name = cleanVectorArrayName(fluxData.varIndexToName(varIndex));

            List<Vector3d> vectors = new ArrayList<>(exportCellIndices.size());
            List<Double> magnitudes = new ArrayList<>(exportCellIndices.size());
            double minMagnitude = Double.MAX_VALUE;
            double maxMagnitude = -Double.MAX_VALUE;

            for (Integer cellIndex : exportCellIndices) {
                Vector3d vector = fluxData.getFluxVector(cellIndex, timeIndex, varIndex);
                if (vector == null) {
                    vector = new Vector3d();
                }

                double magnitude = vector.length();
                // A non-finite length becomes a zero vector with magnitude 0, which still enters
                // the range.
                if (!Double.isFinite(magnitude)) {
                    magnitude = 0.0;
                    vector = new Vector3d();
                }

                vectors.add(vector);
                magnitudes.add(magnitude);
                minMagnitude = Math.min(minMagnitude, magnitude);
                maxMagnitude = Math.max(maxMagnitude, magnitude);
            }

            List<Vector3d> displayVectors = new ArrayList<>(exportCellIndices.size());
            for (int i = 0; i < vectors.size(); i++) {
                Vector3d vector = vectors.get(i);
                double magnitude = magnitudes.get(i);
                double glyphScale = computeObvaLioGlyphScale(magnitude, scale, ratio, minMagnitude, maxMagnitude, false, obvaLioVectorSize);

                Vector3d displayVector = new Vector3d();
                if (magnitude > 0.0) {
                    displayVector.set(vector);
                    displayVector.scale(glyphScale / magnitude);
                }

                displayVectors.add(displayVector);
            }

            writeVectorCellArray(out, name, vectors);
            writeDoubleCellArray(out, name + "_Magnitude", magnitudes);
            writeVectorCellArray(out, name + "_DisplayVector", varIndex == selectedVarIndex ? selectedDisplayVectors : displayVectors);
        }
    }

    /**
     * Returns the variable indices that make up flux vectors, so writeCellData can leave them out
     * of the scalar arrays. Each flux index i adds i, i+1 and i+2; for example, flux indices 3 and
     * 7 give {3,4,5,7,8,9}. Without flux data the set is empty.
     */
    private static Set<Integer> getFluxComponentIndices(Data3D data) {
        Set<Integer> indices = new HashSet<>();

        if (!FluxUtil.hasFluxData(data)) {
            return indices;
        }

        IFluxData3D fluxData = (IFluxData3D) data;

        for (int vectorIndex : fluxData.getFluxVarIndices()) {
            indices.add(vectorIndex);
            indices.add(vectorIndex + 1);
            indices.add(vectorIndex + 2);
        }

        return indices;
    }

    /**
     * Writes one Int32 DataArray with an XML-escaped name. The same writer serves CellData and
     * PointData; the enclosing element decides which.
     */
    private static void writeIntCellArray(BufferedWriter out, String name, List<Integer> values) throws IOException {
        out.write(String.format(Locale.US, "        <DataArray type=\"Int32\" Name=\"%s\" format=\"ascii\">\n", escapeXml(name)));
        out.write("          ");

        for (Integer value : values) {
            out.write(Integer.toString(value));
            out.write(' ');
        }

        out.write("\n");
        out.write("        </DataArray>\n");
    }

    /**
     * Values go through format, so NaN and infinities are written as words rather than digits.
     */
    private static void writeDoubleCellArray(BufferedWriter out, String name, List<Double> values) throws IOException {
        out.write(String.format(Locale.US, "        <DataArray type=\"Float64\" Name=\"%s\" format=\"ascii\">\n", escapeXml(name)));
        out.write("          ");

        for (Double value : values) {
            out.write(format(value));
            out.write(' ');
        }

        out.write("\n");
        out.write("        </DataArray>\n");
    }

    /**
     * Writes three components per entry in list order. Callers replace null vectors with zero
     * vectors before calling, since each entry's fields are read directly.
     */
    private static void writeVectorCellArray(BufferedWriter out, String name, List<Vector3d> values) throws IOException {
        out.write(String.format(Locale.US, "        <DataArray type=\"Float64\" Name=\"%s\" NumberOfComponents=\"3\" format=\"ascii\">\n", escapeXml(name)));
        out.write("          ");

        for (Vector3d value : values) {
            out.write(format(value.x));
            out.write(' ');
            out.write(format(value.y));
            out.write(' ');
            out.write(format(value.z));
            out.write(' ');
        }

        out.write("\n");
        out.write("        </DataArray>\n");
    }

    /**
     * MeshRect is checked first and always becomes hexahedra, whatever the mode. A MeshVoronoi
     * picks its builder by mode; POLYHEDRON or any other value, null included, gives polyhedra.
     */
    private static VtuGrid createGrid(IMesh mesh, VoronoiExportMode mode) {
        if (mesh instanceof MeshRect) {
            return createFromMeshRect((MeshRect) mesh);
        }

        if (mesh instanceof MeshVoronoi) {
            MeshVoronoi voronoi = (MeshVoronoi) mesh;

            if (mode == VoronoiExportMode.POLYGON_SURFACE) {
                return createFromMeshVoronoiSurface(voronoi);
            }

            if (mode == VoronoiExportMode.WEDGES) {
                return createFromMeshVoronoiWedges(voronoi);
            }

            return createFromMeshVoronoi(voronoi);
        }

        throw new IllegalArgumentException("Unsupported mesh type: " + mesh.getClass().getName());
    }

    /**
     * Builds one VTK vertex cell per flux connection at its point; the point index, cell index and
     * cellMap entry all equal the connection index.
     */
    private static VtuGrid createConnectionGrid(IFluxData3D fluxData) {
        VtuGrid grid = new VtuGrid();

        int fluxConnectionCount = fluxData.getNumFluxConnections();

        for (int fluxConnection = 0; fluxConnection < fluxConnectionCount; fluxConnection++) {
            Point3d point = fluxData.getFluxConnectionPoint(fluxConnection);
            grid.points.add(new Point3d(point));
            grid.cells.add(new int[] { fluxConnection });
            grid.cellTypes.add(VTK_VERTEX);
            grid.cellMap.add(fluxConnection);
        }

        return grid;
    }

    /**
     * Builds one vertex cell per source cell at the average of that cell's points, carrying over
     * the source cell's cellMap entry. A wedge averages its six points, so a cell split into
     * wedges yields several points with the same cellMap value.
     */
    private static VtuGrid createCellCenterGrid(VtuGrid sourceGrid) {
        VtuGrid grid = new VtuGrid();

        for (int cellIndex = 0; cellIndex < sourceGrid.cells.size(); cellIndex++) {
            int[] verts = sourceGrid.cells.get(cellIndex);

            Point3d center = new Point3d();
            for (int vert : verts) {
                center.add(sourceGrid.points.get(vert));
            }
            center.scale(1.0 / verts.length);

            int pointIndex = grid.points.size();
            grid.points.add(center);
            grid.cells.add(new int[] { pointIndex });
            grid.cellTypes.add(VTK_VERTEX);
            grid.cellMap.add(sourceGrid.cellMap.get(cellIndex));
        }

        return grid;
    }

    /**
     * Builds one vertex cell per distinct mesh cell index in sourceGrid.cellMap, in first-seen
     * order, placed at the cell's node. seenCells drops the repeats that wedge and face grids
     * contain.
     */
    private static VtuGrid createVoronoiCellCenterGrid(MeshVoronoi mesh, VtuGrid sourceGrid) {
        VtuGrid grid = new VtuGrid();

        Set<Integer> seenCells = new HashSet<>();

        for (Integer cellIndex : sourceGrid.cellMap) {
            if (!seenCells.add(cellIndex)) {
                continue;
            }

            ALayeredMesh.LayeredCell cell = mesh.getCell(cellIndex);
            Point3d center = cell.getNode();

            int pointIndex = grid.points.size();
            grid.points.add(new Point3d(center));
            grid.cells.add(new int[] { pointIndex });
            grid.cellTypes.add(VTK_VERTEX);
            grid.cellMap.add(cellIndex);
        }

        return grid;
    }

    /**
     * Builds hexahedra from active cells only. vertToGrid maps a mesh vertex index to its grid
     * point index, with -1 for not yet added, so shared vertices are written once and inactive
     * cells add no points.
     */
    private static VtuGrid createFromMeshRect(MeshRect mesh) {
        VtuGrid grid = new VtuGrid();

        int[] vertToGrid = new int[mesh.getNumVerts()];
        Arrays.fill(vertToGrid, -1);

        int cellCount = mesh.getCellCount();

        for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
            ILayeredCell cell = mesh.getCell(cellIndex);
            if (!ObvaLio.document().getAttributes(cell).getBool("Active")) {
                continue;
            }

            int[] rectVerts = cell.getVerts();
            // The cell's vertex order is passed through unchanged as the hexahedron's point order.
            int[] verts = new int[rectVerts.length];
            for (int i = 0; i < rectVerts.length; i++) {
                verts[i] = globalToLocal(rectVerts[i], vertToGrid, grid.points, mesh);
            }

            grid.cells.add(verts);
            grid.cellTypes.add(VTK_HEXAHEDRON);
            // Because inactive cells are skipped, VTK cell indices differ from mesh indices;
            // cellMap keeps the mesh index for the data arrays.
            grid.cellMap.add(cellIndex);
        }

        return grid;
    }

    /**
     * Turns each active cell into a polyhedron. Its point list and its faces are remapped through
     * the same vertToGrid table, so face indices refer to the grid's own points. cellFaces gets
     * exactly one entry per cell, which writeCells checks.
     */
    private static VtuGrid createFromMeshVoronoi(MeshVoronoi mesh) {
        VtuGrid grid = new VtuGrid();

        int[] vertToGrid = new int[mesh.getNumVerts()];
        Arrays.fill(vertToGrid, -1);

        int cellCount = mesh.getCellCount();

        for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
            ALayeredMesh.LayeredCell cell = mesh.getCell(cellIndex);
            if (!ObvaLio.document().getAttributes(cell).getBool("Active")) {
                continue;
            }

            int[] originalVerts = cell.getVerts();
            int[] verts = new int[originalVerts.length];

            for (int i = 0; i < originalVerts.length; i++) {
                verts[i] = globalToLocal(originalVerts[i], vertToGrid, grid.points, mesh);
            }

            List<int[]> faceList = new ArrayList<>();
            for (int[] faceVerts : cell.getFaces().getAll()) {
                int[] remappedFaceVerts = new int[faceVerts.length];

                for (int i = 0; i < faceVerts.length; i++) {
                    remappedFaceVerts[i] = globalToLocal(faceVerts[i], vertToGrid, grid.points, mesh);
                }

                faceList.add(remappedFaceVerts);
            }

            grid.cells.add(verts);
            grid.cellTypes.add(VTK_POLYHEDRON);
            grid.cellMap.add(cellIndex);
            grid.cellFaces.add(faceList);
        }

        return grid;
    }

    /**
     * Splits each active cell into triangular wedges fanned around its node. Points use a
     * synthetic index, level * total + column, over layerCount + 1 levels, and vertToGrid
     * deduplicates them across neighbouring cells and layers.
     */
    private static VtuGrid createFromMeshVoronoiWedges(MeshVoronoi mesh) {
        VtuGrid grid = new VtuGrid();

        int layerCount = mesh.getNumLayers();
        int columnCount = mesh.getNumColumns();
        // There is one more vertex level than layers, since layer L lies between levels L and L+1.
        int layerVertCount = layerCount + 1;
        int vertColumnCount = mesh.getNumVertColumns();
        // Each layer level holds the mesh vertex columns followed by one node per cell column.
        int total = vertColumnCount + columnCount;

        int[] vertToGrid = new int[layerVertCount * total];
        Arrays.fill(vertToGrid, -1);

        for (int layer = 0; layer < layerCount; layer++) {
            // Example: 10 vertex columns and 4 cell columns give total 14, so layer 1 has bottom
            // offset 14 and top offset 28.
            int offset_bot = layer * total;
            int offset_top = (layer + 1) * total;

            for (int column = 0; column < columnCount; column++) {
                int cellIndex = mesh.getCellId(column, layer);
                ALayeredMesh.LayeredCell cell = mesh.getCell(cellIndex);
                if (!ObvaLio.document().getAttributes(cell).getBool("Active")) {
                    continue;
                }

                // The cell node's slot follows the vertex columns: for column 2 in layer 1 that is
                // 14 + 10 + 2 = 26 at the bottom and 40 at the top.
                int globalIndex_vertBot = offset_bot + vertColumnCount + column;
                int globalIndex_vertTop = offset_top + vertColumnCount + column;
                int vertIndex_bot = voronoiGlobalToLocal(globalIndex_vertBot, vertToGrid, grid.points, mesh, total, vertColumnCount);
                int vertIndex_top = voronoiGlobalToLocal(globalIndex_vertTop, vertToGrid, grid.points, mesh, total, vertColumnCount);

                // One wedge per layer-face edge, closed at the cell node.
                int[] layerFace = cell.getLayerFace();
                for (int i = 0; i < layerFace.length; i++) {
                    // Uses VTK wedge order: bottom triangle 0,1,2, then the top triangle 3,4,5
                    // above it. Each triangle is two consecutive layer-face vertices plus the
                    // node, and the modulo closes the last edge back to the first vertex.
                    int[] verts = new int[6];

                    verts[0] = voronoiGlobalToLocal(offset_bot + layerFace[i], vertToGrid, grid.points, mesh, total, vertColumnCount);
                    verts[1] = voronoiGlobalToLocal(offset_bot + layerFace[(i + 1) % layerFace.length], vertToGrid, grid.points, mesh, total, vertColumnCount);
                    verts[2] = vertIndex_bot;

                    verts[3] = voronoiGlobalToLocal(offset_top + layerFace[i], vertToGrid, grid.points, mesh, total, vertColumnCount);
                    verts[4] = voronoiGlobalToLocal(offset_top + layerFace[(i + 1) % layerFace.length], vertToGrid, grid.points, mesh, total, vertColumnCount);
                    verts[5] = vertIndex_top;

                    grid.cells.add(verts);
                    grid.cellTypes.add(VTK_WEDGE);
                    // A six-sided layer face gives six wedges, all mapping to the same mesh cell.
                    grid.cellMap.add(cellIndex);
                }
            }
        }

        return grid;
    }

    /**
     * Writes each face of each active cell as a separate VTK polygon mapped back to its cell.
     * Faces are not merged across cells; each cell writes its own list.
     */
    private static VtuGrid createFromMeshVoronoiSurface(MeshVoronoi mesh) {
        VtuGrid grid = new VtuGrid();

        int[] vertToGrid = new int[mesh.getNumVerts()];
        Arrays.fill(vertToGrid, -1);

        int cellCount = mesh.getCellCount();

        for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
            ALayeredMesh.LayeredCell cell = mesh.getCell(cellIndex);
            if (!ObvaLio.document().getAttributes(cell).getBool("Active")) {
                continue;
            }

            for (int[] faceVerts : cell.getFaces().getAll()) {
                int[] verts = new int[faceVerts.length];

                for (int i = 0; i < faceVerts.length; i++) {
                    verts[i] = globalToLocal(faceVerts[i], vertToGrid, grid.points, mesh);
                }

                grid.cells.add(verts);
                grid.cellTypes.add(VTK_POLYGON);
                grid.cellMap.add(cellIndex);
            }
        }

        return grid;
    }

    /**
     * Returns the grid point index for a mesh vertex, adding a copy of the vertex on first use.
     * The new index is the list size before the add, so points are numbered in first-use order.
     */
    private static int globalToLocal(int globalVertIndex, int[] vertToGrid, List<Point3d> gridVerts, IMesh mesh) {
        int localVertIndex = vertToGrid[globalVertIndex];

        if (localVertIndex == -1) {
            localVertIndex = gridVerts.size();
            vertToGrid[globalVertIndex] = localVertIndex;

            Point3d vert = mesh.getVert(globalVertIndex);
            gridVerts.add(new Point3d(vert));
        }

        return localVertIndex;
    }

    /**
     * Numbers points lazily like globalToLocal, but over the synthetic wedge index. With total 14
     * and 10 vertex columns, index 26 gives level 1 and column 12, which is cell node 2 on level
     * 1.
     */
    private static int voronoiGlobalToLocal(int globalVertIndex, int[] vertToGrid, List<Point3d> gridVerts, MeshVoronoi mesh, int total, int vertColumnCount) {
        int localVertIndex = vertToGrid[globalVertIndex];
        if (localVertIndex != -1) {
            return localVertIndex;
        }

        localVertIndex = gridVerts.size();
        vertToGrid[globalVertIndex] = localVertIndex;

        int layer = globalVertIndex / total;
        int column = globalVertIndex % total;

        // Columns below vertColumnCount are mesh vertices, the rest are cell nodes placed on the layer surface.
        if (column < vertColumnCount) {
            Point3d vert = mesh.getVert(mesh.getVertId(column, layer));
            gridVerts.add(new Point3d(vert));
        } else {
            Point2d layerNode = mesh.getLayerNodes()[column - vertColumnCount];
            Value z = mesh.getZs()[layer];
            // Layer nodes hold only x and y, so z is level surface zs[layer] evaluated at that x,
            // y.
            Point3d point = new Point3d(layerNode.x, layerNode.y, z.getValue(layerNode.x, layerNode.y));
            gridVerts.add(point);
        }

        return localVertIndex;
    }

    /**
     * Point data with one entry per exported cell: CellId, Volume and each flux variable's raw
     * vector, with null vectors written as zero; no magnitudes or glyphs are written.
     */
    private static void writeVectorPointData(BufferedWriter out, IMesh mesh, IFluxData3D fluxData, int timeIndex, List<Integer> exportCellIndices) throws IOException {
        out.write("      <PointData>\n");

        writeIntCellArray(out, "CellId", exportCellIndices);

        List<Double> volumes = new ArrayList<>(exportCellIndices.size());
        for (Integer cellIndex : exportCellIndices) {
            volumes.add(mesh.getCell(cellIndex).getVolume());
        }
        writeDoubleCellArray(out, "Volume", volumes);

        for (int varIndex : fluxData.getFluxVarIndices()) {
            String name = cleanVectorArrayName(fluxData.varIndexToName(varIndex));

            List<Vector3d> vectors = new ArrayList<>(exportCellIndices.size());
            for (Integer cellIndex : exportCellIndices) {
                Vector3d vector = fluxData.getFluxVector(cellIndex, timeIndex, varIndex);
                vectors.add(vector == null ? new Vector3d() : vector);
            }

            writeVectorCellArray(out, name, vectors);
        }

        out.write("      </PointData>\n");
    }

    /**
     * Non-finite values are written as NaN, Infinity or -Infinity. Finite values use 17
     * significant digits with a dot as the decimal point whatever the default locale, enough to
     * round-trip a double: 0.1 becomes 0.10000000000000001.
     */
    private static String format(double value) {
        if (Double.isNaN(value)) {
            return "NaN";
        }

        if (Double.isInfinite(value)) {
            return value > 0.0 ? "Infinity" : "-Infinity";
        }

        return String.format(Locale.US, "%.17g", value);
    }

    /**
     * Null or blank names become Variable. An html prefix and all tags are stripped, then
     * parentheses, slashes, backslashes and spaces become underscores and runs of underscores
     * collapse, so <html>Head (m)</html> becomes Head_m_.
     */
    private static String cleanArrayName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "Variable";
        }

        String cleaned = name;

        if (cleaned.startsWith("<html>")) {
            cleaned = cleaned.substring("<html>".length());
        }

        cleaned = cleaned.replaceAll("<[^>]+>", "");
        cleaned = cleaned.replace('(', '_');
        cleaned = cleaned.replace(')', '_');
        cleaned = cleaned.replace('/', '_');
        cleaned = cleaned.replace('\\', '_');
        cleaned = cleaned.replace(' ', '_');
        cleaned = cleaned.replaceAll("_+", "_");

        return cleaned;
    }

    /**
     * An (x) or (X) marker is dropped before the name is cleaned, so Flux (x) becomes Flux; null
     * or blank names become Vector.
     */
    private static String cleanVectorArrayName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "Vector";
        }

        String cleaned = name;
        cleaned = cleaned.replace("(x)", "");
        cleaned = cleaned.replace("(X)", "");
        cleaned = cleaned.trim();
        cleaned = cleanArrayName(cleaned);

        if (cleaned.length() == 0) {
            cleaned = "Vector";
        }

        return cleaned;
    }

    private static String escapeXml(String value) {
        // Ampersands are replaced first; if they were replaced later, the & of each new entity
        // would be escaped again.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * VTK cell type codes, written into the types array.
     */
    private static final int VTK_VERTEX = 1;
    private static final int VTK_HEXAHEDRON = 12;
    private static final int VTK_WEDGE = 13;
    private static final int VTK_POLYHEDRON = 42;
    private static final int VTK_POLYGON = 7;

    /**
     * Holds a grid under construction: cells index into points, while cellTypes, cellMap and, for
     * polyhedra, cellFaces run parallel to cells. cellMap holds the mesh cell index behind each
     * VTK cell, so several VTK cells can share one.
     */
    private static class VtuGrid {
        /**
         * appendPoints may add points here that no cell uses.
         */
        final List<Point3d> points = new ArrayList<>();
        final List<int[]> cells = new ArrayList<>();
        final List<Integer> cellTypes = new ArrayList<>();
        final List<Integer> cellMap = new ArrayList<>();
        /**
         * Holds each polyhedron cell's faces as grid point indices; it stays empty for every other
         * grid type.
         */
        final List<List<int[]>> cellFaces = new ArrayList<>();
    }
}
