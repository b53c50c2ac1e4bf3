/*
 * Reads pathlines from an ASCII VTP file and shows them in a 3D scene as tubes, coloured through
 * one shared lookup table. The pipeline is built once in the constructor: polydata goes into a
 * tube filter, then a mapper with the lookup table, then a scene display, and each load only swaps
 * the filter's input. load checks the data, adds a per-point velocity magnitude, sizes the tubes
 * from the data's bounds and commits the new data only if tubes come out. Other calls then
 * recolour the tubes or change their thickness. The data, base radius, thickness multiplier and
 * requested visibility are the state that all of these calls share.
 */
package obvalio.gui.resultsview.displays;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import obvalio.gui.ObvaLioDoc;
import obvalio.gui.modelview.ModelView;
import obvalio.gui.modelview.displays.ADispMgr;
import obvalio.gui.modelview.displays.vtkDisplay;
import obvalio.gui.modelview.util.vtkColorTable;
import obvalio.gui.resultsview.data.AsciiVtpPolyDataReader;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.util.Events;

import vtk.vtkDataArray;
import vtk.vtkDoubleArray;
import vtk.vtkLookupTable;
import vtk.vtkPointData;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkTubeFilter;

public final class VtpPathlineDisp extends ADispMgr
{
    /**
     * Null until a load succeeds, and null again after clear; the colour and thickness methods
     * check it before touching the pipeline.
     */
    private vtkPolyData d_data = null;
    private final vtkPolyDataMapper d_mapper; // colormapping / scene object
    private final vtkDisplay d_display;
    private final vtkTubeFilter d_tubeFilter;
    private final vtkLookupTable d_velocityLookupTable;
    private final vtkColorTable d_pathlineColorTable;

    /**
     * Derived from the bounding-box diagonal of the loaded data; the radius passed to the filter
     * is this value times d_thicknessMultiplier, e.g. base 1.0 with the default 1.5 gives tubes of
     * radius 1.5.
     */
    private double d_baseTubeRadius;
    private double d_thicknessMultiplier;

    /**
     * The requested visibility, kept apart from the display so that the display is shown only
     * while data is loaded.
     */
    private boolean d_visible = true;
    private Color d_constantColor;

    public VtpPathlineDisp()
    {
        // Pathlines are line primitives. Convert them to tubes so they are
        // visibly thick in the 3D scene.
        d_tubeFilter = new vtkTubeFilter();
        // With radius variation off, the radius set by SetRadius applies along every tube; 12
        // sides and capped ends give closed round tubes.
        d_tubeFilter.SetVaryRadiusToVaryRadiusOff();
        d_tubeFilter.SetNumberOfSides(12);
        d_tubeFilter.SidesShareVerticesOn();
        d_tubeFilter.CappingOn();

        d_pathlineColorTable = new vtkColorTable();
        d_velocityLookupTable = d_pathlineColorTable.getVtkTable();
        // The 256 entries run in hue from 0.667 to 0.0, blue to red in HSV, at full saturation,
        // value and opacity.
        d_velocityLookupTable.SetNumberOfTableValues(256);
        d_velocityLookupTable.SetHueRange(0.667, 0.0);
        d_velocityLookupTable.SetSaturationRange(1.0, 1.0);
        d_velocityLookupTable.SetValueRange(1.0, 1.0);
        d_velocityLookupTable.SetAlphaRange(1.0, 1.0);
        d_velocityLookupTable.SetRampToSCurve();
        d_velocityLookupTable.Build();

        d_mapper = new vtkPolyDataMapper();
        // The mapper reads the filter output rather than the raw lines, so it draws tubes; the
        // filter has no input until load gives it one.
        d_mapper.SetInputConnection(d_tubeFilter.GetOutputPort());
        d_mapper.SetLookupTable(d_velocityLookupTable);
        d_mapper.SetColorModeToMapScalars();
        // Colours come from the point field array named VelocityMagnitude, which load adds to the
        // data before it reaches the filter.
        d_mapper.SetScalarModeToUsePointFieldData();
        d_mapper.SelectColorArray("VelocityMagnitude");
        d_mapper.ColorByArrayComponent("VelocityMagnitude", 0);
        d_mapper.InterpolateScalarsBeforeMappingOff();
        d_mapper.ScalarVisibilityOn();

        d_display = new vtkDisplay();
        d_display.setInput(d_mapper);

        d_display.getProps().SetOpacity(1.0);
        d_display.getProps().SetInterpolationToPhong();
        d_display.getProps().LightingOn();
        d_display.getProps().SetAmbient(0.25);
        d_display.getProps().SetDiffuse(0.75);
        d_display.getProps().SetSpecular(0.15);
        d_display.getProps().SetSpecularPower(20.0);
        d_constantColor = new Color(0.90f, 0.20f, 0.05f);

        d_baseTubeRadius = 0.0;
        d_thicknessMultiplier = 1.5;
        // Hidden until the first good load; d_visible stays true, so that load shows it.
        d_display.setVisible(false);
    }

    public void load(final File file) throws IOException
    {
        vtkPolyData data = AsciiVtpPolyDataReader.read(file);

        // Data with no points or no line cells is rejected before any state changes.
        if (data.GetNumberOfPoints() == 0)
        {
            throw new IOException("The VTP file contains no points.");
        }

        if (data.GetNumberOfLines() == 0)
        {
            throw new IOException("The VTP file contains no pathlines.");
        }

        vtkDoubleArray velocityMagnitude = addVelocityMagnitude(data);
        double[] range = velocityMagnitude.GetRange(0);

        // A NaN or infinite bound would make the lookup table range unusable, so the load stops
        // here with nothing changed.
        if ((range == null)
                || (range.length < 2)
                || Double.isNaN(range[0])
                || Double.isNaN(range[1])
                || Double.isInfinite(range[0])
                || Double.isInfinite(range[1]))
        {
            throw new IOException("The velocity-magnitude range is invalid.");
        }

        // A lookup table range needs a nonzero width: magnitudes all 2.0 pad by 0.02 to [1.98,
        // 2.02], and all 0.0 fall back to a pad of 1.0, giving [-1, 1].
        if (range[0] == range[1])
        {
            double pad = Math.abs(range[0]) * 0.01;

            if (pad == 0.0)
            {
                pad = 1.0;
            }

            range[0] -= pad;
            range[1] += pad;
        }

        // The previous data is replaced only after the velocity checks have passed, and put back
        // when the new data yields no tubes.
        vtkPolyData previous = d_data;
        // Saved so restore can put the last good data and radius back on the filter.
        double previousRadius = d_baseTubeRadius;
        d_data = data;
        d_baseTubeRadius = calculateTubeRadius(d_data);

        d_tubeFilter.SetInputData(d_data);
        d_tubeFilter.SetRadius(d_baseTubeRadius * d_thicknessMultiplier);
        // Update runs the filter at once, so its output can be checked before the colouring is
        // committed.
        d_tubeFilter.Update();

        vtkPolyData tubeOutput = d_tubeFilter.GetOutput();

        // After restore, the lookup table and mapper still hold the colouring of the previous
        // load, since this load has not changed them yet.
        if ((tubeOutput == null) || (tubeOutput.GetNumberOfPoints() == 0))
        {
            restore(previous, previousRadius);
            throw new IOException("vtkTubeFilter did not produce tube geometry.");
        }

        // The tubes must carry the magnitude array through from the input points, or the mapper
        // would have nothing to colour by.
        if (tubeOutput.GetPointData().GetArray("VelocityMagnitude") == null)
        {
            restore(previous, previousRadius);
            throw new IOException("vtkTubeFilter did not preserve VelocityMagnitude.");
        }

        d_velocityLookupTable.SetTableRange(range);
        d_velocityLookupTable.Build();

        d_mapper.SetLookupTable(d_velocityLookupTable);
        d_mapper.SetColorModeToMapScalars();
        d_mapper.SetScalarModeToUsePointFieldData();
        d_mapper.SelectColorArray("VelocityMagnitude");
        d_mapper.ColorByArrayComponent("VelocityMagnitude", 0);
        d_mapper.SetScalarRange(range);
        d_mapper.ScalarVisibilityOn();
        // Drops the mapper's cached colours, so the next draw maps them again with the new range.
        d_mapper.ClearColorArrays();
        d_mapper.Modified();
        d_mapper.Update();

        // After clear this stays false, so a later load keeps the tubes hidden until
        // setVisible(true).
        d_display.setVisible(d_visible);

        System.out.println(
                "Loaded TOUGH2Path VTP pathlines: "
                + d_data.GetNumberOfPoints()
                + " points, "
                + d_data.GetNumberOfLines()
                + " lines, velocity magnitude range = ["
                + range[0]
                + ", "
                + range[1]
                + "]");
    }

    /**
     * Empties the filter output and removes its input; the thickness multiplier and constant
     * colour are kept for the next load.
     */
    public void clear()
    {
        d_display.setVisible(false);
        d_visible = false;
        d_mapper.ScalarVisibilityOff();
        d_mapper.ClearColorArrays();

        vtkPolyData tubeOutput = d_tubeFilter.GetOutput();

        if (tubeOutput != null)
        {
            tubeOutput.Initialize();
        }

        d_tubeFilter.RemoveAllInputs();
        d_tubeFilter.Modified();

        d_data = null;
        d_baseTubeRadius = 0.0;
    }

    /** Puts back the data and tubes of the last good load, or none, after a load that failed. */
    private void restore(vtkPolyData previous, double previousRadius)
    {
        // When there is no earlier data, only the filter input is removed, leaving nothing to draw
        // from.
        d_data = previous;
        d_baseTubeRadius = previousRadius;

        if (previous == null)
        {
            d_tubeFilter.RemoveAllInputs();
            return;
        }

        // Runs the previous data again at the old base radius times the current multiplier.
        d_tubeFilter.SetInputData(previous);
        d_tubeFilter.SetRadius(previousRadius * d_thicknessMultiplier);
        d_tubeFilter.Update();
    }

    public boolean hasData()
    {
        return d_data != null;
    }

    /**
     * Adds a one-component VelocityMagnitude array holding the Euclidean norm of each point's
     * three-component velocity, e.g. (3, 4, 0) gives 5, and throws if the array is missing, has
     * the wrong shape or yields a non-finite value.
     */
    private static vtkDoubleArray addVelocityMagnitude(final vtkPolyData data) throws IOException
    {
        vtkPointData pointData = data.GetPointData();
        vtkDataArray velocity = pointData.GetArray("velocity");

        if (velocity == null)
        {
            throw new IOException("The VTP file does not contain PointData array \"velocity\".");
        }

        if (velocity.GetNumberOfComponents() != 3)
        {
            throw new IOException("PointData array \"velocity\" must have three components.");
        }

        int numberOfPoints = (int)data.GetNumberOfPoints();

        // Each point needs exactly one velocity tuple, so that point indices match tuple indices
        // in the loop below.
        if (velocity.GetNumberOfTuples() != numberOfPoints)
        {
            throw new IOException("The velocity tuple count does not match the point count.");
        }

        vtkDoubleArray velocityMagnitude = new vtkDoubleArray();
        velocityMagnitude.SetName("VelocityMagnitude");
        velocityMagnitude.SetNumberOfComponents(1);
        velocityMagnitude.SetNumberOfTuples(numberOfPoints);

        for (int pointIndex = 0; pointIndex < numberOfPoints; pointIndex++)
        {
            double vx = velocity.GetComponent(pointIndex, 0);
            double vy = velocity.GetComponent(pointIndex, 1);
            double vz = velocity.GetComponent(pointIndex, 2);

            double magnitude = Math.sqrt((vx * vx) + (vy * vy) + (vz * vz));

            if (Double.isNaN(magnitude) || Double.isInfinite(magnitude))
            {
                throw new IOException("Velocity at point " + pointIndex + " has a non-finite magnitude.");
            }

            velocityMagnitude.SetValue(pointIndex, magnitude);
        }

        // SetScalars adds the array to the point data and makes it the active scalars, so it
        // travels through the tube filter and the mapper finds it by name.
        pointData.SetScalars(velocityMagnitude);

        return velocityMagnitude;
    }

    /**
     * Returns false for a null argument, a missing array or no range. The given data only supplies
     * the range; the mapper looks the array up by name in the tube output. A negative component is
     * read as 0 for the range. The range is used as returned, without the padding load applies.
     */
    public boolean colorByPointArray(
            final vtkPolyData data,
            final String arrayName,
            final int arrayComponent)
    {
        if (data == null || arrayName == null)
        {
            return false;
        }

        vtkDataArray array = data.GetPointData().GetArray(arrayName);

        if (array == null)
        {
            return false;
        }

        int component = arrayComponent;

        if (component < 0)
        {
            component = 0;
        }

        double[] range = array.GetRange(component);

        if (range == null || range.length < 2)
        {
            return false;
        }

        // This is the same table the velocity colouring uses, so this range replaces the velocity
        // range until the tubes are coloured by velocity again.
        d_velocityLookupTable.SetTableRange(range);
        d_velocityLookupTable.Build();

        d_mapper.SetLookupTable(d_velocityLookupTable);
        d_mapper.SetColorModeToMapScalars();
        d_mapper.SetScalarModeToUsePointFieldData();
        d_mapper.SelectColorArray(arrayName);
        d_mapper.ColorByArrayComponent(arrayName, arrayComponent);
        d_mapper.SetScalarRange(range);
        d_mapper.InterpolateScalarsBeforeMappingOff();
        d_mapper.ScalarVisibilityOn();
        d_mapper.ClearColorArrays();
        d_mapper.Modified();
        d_mapper.Update();

        return true;
    }

    /**
     * Returns 0.2% of the bounding-box diagonal, e.g. a 300 by 400 by 0 box has diagonal 500 and
     * radius 1.0; a zero or non-finite diagonal, such as a single point, falls back to 1.0.
     */
    private static double calculateTubeRadius(final vtkPolyData data)
    {
        double[] b = data.GetBounds();

        double dx = b[1] - b[0];
        double dy = b[3] - b[2];
        double dz = b[5] - b[4];

        double diagonal = Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));

        if ((diagonal <= 0.0) || Double.isNaN(diagonal) || Double.isInfinite(diagonal))
        {
            return 1.0;
        }

        return diagonal * 0.002;
    }

    /**
     * Colours by component 0 of IntegrationTime; returns false when nothing is loaded or the data
     * has no such array.
     */
    public boolean colorByIntegrationTime()
    {
        if (d_data != null)
        {
            if (colorByPointArray(d_data, "IntegrationTime", 0))
            {
                d_mapper.Update();
                return true;
            }
        }
        
        return false;
    }

    /**
     * Applies the same range checks and padding as load to the stored magnitude array, but returns
     * false instead of throwing.
     */
    public boolean colorByVelocityMagnitude()
    {
        if (d_data == null)
        {
            return false;
        }

        vtkDataArray velocityMagnitude = d_data.GetPointData().GetArray("VelocityMagnitude");

        if (velocityMagnitude == null)
        {
            return false;
        }

        double[] range = velocityMagnitude.GetRange(0);

        if ((range == null)
                || (range.length < 2)
                || Double.isNaN(range[0])
                || Double.isNaN(range[1])
                || Double.isInfinite(range[0])
                || Double.isInfinite(range[1]))
        {
            return false;
        }

        if (range[0] == range[1])
        {
            double pad = Math.abs(range[0]) * 0.01;

            if (pad == 0.0)
            {
                pad = 1.0;
            }

            range[0] -= pad;
            range[1] += pad;
        }

        d_velocityLookupTable.SetTableRange(range);
        d_velocityLookupTable.Build();

        d_mapper.SetLookupTable(d_velocityLookupTable);
        d_mapper.SetColorModeToMapScalars();
        d_mapper.SetScalarModeToUsePointFieldData();
        d_mapper.SelectColorArray("VelocityMagnitude");
        d_mapper.ColorByArrayComponent("VelocityMagnitude", 0);
        d_mapper.SetScalarRange(range);
        d_mapper.InterpolateScalarsBeforeMappingOff();
        d_mapper.ScalarVisibilityOn();
        d_mapper.ClearColorArrays();
        d_mapper.Modified();
        d_mapper.Update();

        return true;
    }
    
    /**
     * With scalar colouring off, the display's property colour applies; the 0 to 255 channels of
     * Color are divided by 255 into VTK's 0 to 1 range.
     */
    public void colorByConstantColor()
    {
        if (d_data == null)
        {
            return;
        }

        d_mapper.ScalarVisibilityOff();
        d_mapper.ClearColorArrays();
        d_mapper.Modified();
        d_mapper.Update();
        d_display.getProps().SetColor(
                d_constantColor.getRed() / 255.0,
                d_constantColor.getGreen() / 255.0,
                d_constantColor.getBlue() / 255.0);
    }

    /**
     * The new colour shows only on the next call to colorByConstantColor.
     */
    public void setConstantColor(final Color constantColor)
    {
        if (constantColor == null)
        {
            throw new IllegalArgumentException("The pathline color cannot be null.");
        }

        d_constantColor = constantColor;
    }

    public Color getConstantColor()
    {
        return d_constantColor;
    }
    
    /**
     * Colours by component 0 of Block_id; a missing array leaves the current colouring in place.
     */
    public void colorByBlockId()
    {
        if (d_data != null)
        {
            if (colorByPointArray(d_data, "Block_id", 0))
            {
                d_mapper.Update();
            }
        }
    }

    /**
     * The multiplier is kept even without data and scales the base radius of the next load, e.g.
     * base 2.0 times 3.0 gives radius 6.0.
     */
    public void setThicknessMultiplier(final double multiplier)
    {
        if (Double.isNaN(multiplier) || Double.isInfinite(multiplier) || multiplier <= 0.0)
        {
            throw new IllegalArgumentException("Pathline thickness multiplier must be positive.");
        }

        d_thicknessMultiplier = multiplier;

        if ((d_data == null) || (d_baseTubeRadius <= 0.0))
        {
            return;
        }

        // Runs the filter again now, so the mapper takes the resized tubes on its next update.
        d_tubeFilter.SetRadius(d_baseTubeRadius * d_thicknessMultiplier);
        d_tubeFilter.Modified();
        d_tubeFilter.Update();

        d_mapper.ClearColorArrays();
        d_mapper.Modified();
        d_mapper.Update();
    }

    public double getThicknessMultiplier()
    {
        return d_thicknessMultiplier;
    }

    public vtkColorTable getPathlineColorTable()
    {
        return d_pathlineColorTable;
    }

    /**
     * Stores the request even without data, so a later load shows or hides the tubes to match.
     */
    public void setVisible(final boolean visible)
    {
        d_visible = visible;

        boolean shouldBeVisible = (d_data != null) && d_visible;
        d_display.setVisible(shouldBeVisible);
    }

    public boolean isVisible()
    {
        return d_visible;
    }

    @Override
    public void addToScene(final ModelView modelView)
    {
        // Adds the one display to the main scene; removeFromScene takes the same object out again.
        modelView.getMainScene().addObjects(new IDisplayable[]
        {
            d_display
        });
    }

    @Override
    public void removeFromScene(final ModelView modelView)
    {
        modelView.getMainScene().removeObjects(new IDisplayable[]
        {
            d_display
        });
    }

    /**
     * Scene events are ignored; the display changes only through the public methods above.
     */
    @Override
    public void update(ModelView modelView, Events event)
    {
        // Do nothing.
    }

    @Override
    public void update(ModelView modelView, ObvaLioDoc document)
    {
        // Do nothing.
    }
}
