/*
 * Parses a VTK XML file with the DOM parser and builds a vtkPolyData from the first Piece's
 * points, its optional Lines and its optional PointData arrays. Only arrays whose format is ascii
 * are read, and values turns their text into doubles. Problems found in the structure, indices or
 * numbers are reported as an IOException naming the file.
 */
package obvalio.gui.resultsview.data;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import obvalio.gui.modelview.util.VtkLoader;
import vtk.vtkCellArray;
import vtk.vtkDoubleArray;
import vtk.vtkPoints;
import vtk.vtkPolyData;

/**
 * Reads a VTK XML PolyData file (.vtp) written in ASCII: its points, lines and point-data arrays.
 */
public class AsciiVtpPolyDataReader {
	public static vtkPolyData read(File file) throws IOException {
		VtkLoader.load();
		Element piece;
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			Element root = doc.getDocumentElement();
			if (!"VTKFile".equals(root.getTagName()) || !"PolyData".equals(root.getAttribute("type")))
				throw new IOException(file.getName() + " is not a VTK PolyData file.");
			piece = child(root, "PolyData", file);
			piece = child(piece, "Piece", file);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot read " + file.getName() + ": " + e.getMessage(), e);
		}
		vtkPolyData data = new vtkPolyData();
		double[] xyz = values(child(child(piece, "Points", file), "DataArray", file), file);
		// For example, 7 numbers cannot form whole points, so the file is refused.
		if (xyz.length % 3 != 0)
			throw new IOException("The points of " + file.getName() + " are not x, y, z triples.");
		vtkPoints pts = new vtkPoints();
		for (int i = 0; i < xyz.length; i += 3)
			pts.InsertNextPoint(xyz[i], xyz[i + 1], xyz[i + 2]);
		data.SetPoints(pts);
		int nPts = xyz.length / 3;

		vtkCellArray lines = new vtkCellArray();
		NodeList ls = piece.getElementsByTagName("Lines");
		if (ls.getLength() > 0) {
			double[] conn = null, offs = null;
			NodeList arrays = ((Element) ls.item(0)).getElementsByTagName("DataArray");
			for (int i = 0; i < arrays.getLength(); i++) {
				Element a = (Element) arrays.item(i);
				if ("connectivity".equals(a.getAttribute("Name")))
					conn = values(a, file);
				else if ("offsets".equals(a.getAttribute("Name")))
					offs = values(a, file);
			}
			if (conn == null || offs == null)
				throw new IOException("The lines of " + file.getName() + " need connectivity and offsets.");
			// Offsets are cumulative ends into connectivity. With offsets 2 5 and connectivity 0 1
			// 1 2 3, the first line is points 0,1 and the second is points 1,2,3.
			int start = 0;
			for (double o : offs) {
				// Offsets must not go backwards or past the end of connectivity; an offset equal
				// to the previous one gives an empty line.
				if (o < start || o > conn.length)
					throw new IOException("Bad line offsets in " + file.getName() + ".");
				lines.InsertNextCell((int) o - start);
				for (int k = start; k < o; k++) {
					// Each index must name one of the nPts points read above.
					if (conn[k] < 0 || conn[k] >= nPts)
						throw new IOException("A line of " + file.getName() + " names a missing point.");
					lines.InsertCellPoint((long) conn[k]);
				}
				start = (int) o;
			}
		}
		// Lines are set even when the file has none, leaving an empty cell array.
		data.SetLines(lines);

		NodeList pds = piece.getElementsByTagName("PointData");
		if (pds.getLength() > 0) {
			NodeList arrays = ((Element) pds.item(0)).getElementsByTagName("DataArray");
			for (int i = 0; i < arrays.getLength(); i++) {
				Element a = (Element) arrays.item(i);
				// A missing NumberOfComponents means one value per point.
				int nc = a.hasAttribute("NumberOfComponents") ? Integer.parseInt(a.getAttribute("NumberOfComponents")) : 1;
				double[] v = values(a, file);
				vtkDoubleArray arr = new vtkDoubleArray();
				arr.SetName(a.getAttribute("Name"));
				arr.SetNumberOfComponents(nc);
				// Only whole tuples are kept: 7 values with 3 components give 2 tuples, and the
				// seventh value is dropped.
				arr.SetNumberOfTuples(v.length / nc);
				for (int k = 0; k < v.length / nc * nc; k++)
					arr.SetValue(k, v[k]);
				data.GetPointData().AddArray(arr);
			}
		}
		return data;
	}

	/**
	 * getElementsByTagName searches every descendant, so this returns the first element with that
	 * tag at any depth, not only a direct child.
	 */
	private static Element child(Element e, String tag, File file) throws IOException {
		NodeList l = e.getElementsByTagName(tag);
		if (l.getLength() == 0)
			throw new IOException(file.getName() + " has no " + tag + " section.");
		return (Element) l.item(0);
	}

	private static double[] values(Element a, File file) throws IOException {
		if (!"ascii".equals(a.getAttribute("format")))
			throw new IOException("Only ASCII VTP files can be read; " + file.getName() + " has a "
					+ a.getAttribute("format") + " array.");
		// Blank text gives an empty array; split would otherwise yield one empty token that fails
		// to parse.
		String text = a.getTextContent().trim();
		if (text.isEmpty())
			return new double[0];
		String[] tok = text.split("\\s+");
		double[] v = new double[tok.length];
		try {
			for (int i = 0; i < tok.length; i++)
				v[i] = Double.parseDouble(tok[i]);
		} catch (NumberFormatException e) {
			throw new IOException("A value of " + file.getName() + " is not a number: " + e.getMessage());
		}
		return v;
	}
}
