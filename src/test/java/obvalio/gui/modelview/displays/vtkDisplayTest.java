package obvalio.gui.modelview.displays;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import thunderheadeng.scene3d.nativebuffered.RenderPanel;
import vtk.vtkCellArray;
import vtk.vtkDoubleArray;
import vtk.vtkLookupTable;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkSphereSource;

class vtkDisplayTest {

	@Test
	void drawsPolyDataInPropertyOrScalarColours() {
		RenderPanel panel = new RenderPanel();
		panel.setBackground(Color.WHITE);

		// A sphere of radius 1 at (-2,0,0) in the property colour, through a pipeline
		vtkDisplay sphere = new vtkDisplay();
		vtkSphereSource src = new vtkSphereSource();
		src.SetCenter(-2, 0, 0);
		vtkPolyDataMapper sphereMapper = new vtkPolyDataMapper();
		sphereMapper.SetInputConnection(src.GetOutputPort());
		sphereMapper.ScalarVisibilityOff();
		sphere.setInput(sphereMapper);
		sphere.getProps().SetColor(0, 1, 0);

		// A hand-made triangle (1,-1)-(3,-1)-(1,1) coloured by its cell scalar through a lookup table
		vtkPoints pts = new vtkPoints();
		pts.InsertNextPoint(1, -1, 0);
		pts.InsertNextPoint(3, -1, 0);
		pts.InsertNextPoint(1, 1, 0);
		vtkCellArray polys = new vtkCellArray();
		polys.InsertNextCell(3);
		for (int i = 0; i < 3; i++)
			polys.InsertCellPoint(i);
		vtkDoubleArray val = new vtkDoubleArray();
		val.InsertNextValue(5);
		vtkPolyData tri = new vtkPolyData();
		tri.SetPoints(pts);
		tri.SetPolys(polys);
		tri.GetCellData().SetScalars(val);
		vtkLookupTable lut = new vtkLookupTable();
		lut.SetNumberOfTableValues(1);
		lut.SetTableValue(0, 0, 0, 1, 1);
		lut.Build();
		vtkPolyDataMapper triMapper = new vtkPolyDataMapper();
		triMapper.SetInputData(tri);
		triMapper.SetLookupTable(lut);
		triMapper.SetScalarRange(0, 10);
		vtkDisplay triDisp = new vtkDisplay();
		triDisp.setInput(triMapper);

		panel.getScene().addObjects(sphere, triDisp);
		panel.getCamera().reset(panel.getScene().getBounds(), new Vector3d(1, 0, 0), new Vector3d(0, 1, 0));
		BufferedImage img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
		panel.paintContent(img.createGraphics(), 120, 40);
		// x from -3 to 3 spans 114 px from 3: the sphere centre is at pixel 22, the triangle's
		// point (1.5,-0.5) at (79, 29)
		assertEquals(Color.GREEN.getRGB(), img.getRGB(22, 20));
		assertEquals(Color.BLUE.getRGB(), img.getRGB(79, 29));
		assertEquals(Color.WHITE.getRGB(), img.getRGB(110, 5));

		sphere.setVisible(false);
		panel.paintContent(img.createGraphics(), 120, 40);
		assertEquals(Color.WHITE.getRGB(), img.getRGB(22, 20));
	}
}
