/*
 * Renders a scrolling force-over-time chart into one shared 585x255 ARGB image. The static
 * initializer draws the background, axes, labels and scale once. addForceValue turns each reading
 * into a pixel row and keeps only the newest 500. draw() clears only the plot area right of the Y
 * axis, redraws the axis lines and inner arrowheads, then plots a copy of the stored rows. All
 * state is static, so every caller shares the same image and values, and clearValues empties the
 * list.
 */
package com.qualelio.geckogripper.util;

import com.qualelio.geckogripper.exception.GeckoGripperException;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;

public class Plotter {

    /**
     * The only instance, since the constructor is private. Its methods work on the static image
     * and value list.
     */
    public static final Plotter INSTANCE = new Plotter();

    private static final int HEIGHT = 255;   /* plot height */
    private static final int WIDTH = 585;    /* plot width */

    private static final int X_AXIS_LEFT_OFFSET = 50;
    private static final int X_AXIS_RIGHT_OFFSET = 25;
    private static final int Y_AXIS_OFFSET = 25;

    private static final int X_AXIS_LENGTH = 500;
    private static final int Y_AXIS_LENGTH = HEIGHT - Y_AXIS_OFFSET - 25;

    private static final int ARROW_LENGTH = 5;  // px

    /* Colors */
    private static final Color BACKGROUND_COLOR = Color.WHITE;                          // Background Color
    private static final Color AXIS_COLOR = Color.BLACK;                                // Line Color
    private static final Color FORCE_LINE_COLOR = Color.BLUE;                      // Line Color

    /* Labels and their positions */
    private static final int LABEL_FONT_SIZE = 15;
    private static final int VERTICAL_TEXT_ROTATION_ANGLE_IN_DEGREES = 270;
    private static final int X_AXIS_TIME_LABEL_X = 270;
    private static final int X_AXIS_TIME_LABEL_Y = 5;
    private static final int Y_AXIS_LABEL_X = X_AXIS_LEFT_OFFSET - 33;
    private static final int Y_AXIS_FORCE_LABEL_Y = 100;

    private static final String TIME_LABEL = "Time";
    private static final String FORCE_LABEL = "Force";

    /* Graph */
    private static final int X_END_OF_AXIS_X = 568;
    private static final int Y_END_OF_AXIS_Y = 17;

    /* Scale */
    private static final int SCALE_FONT_SIZE = 10;
    private static final int SCALE_SMALL_STEP = 10;
    private static final int SCALE_BIG_STEP = 50;
    private static final int SCALE_DASH_WIDTH = 2;


    /* Image */
    private static BufferedImage image;
    private static Graphics2D graphics;

    /* Values */
    private static LinkedList<Integer> forceValues = new LinkedList<>();


    static {
        // Labels and scale lie outside the area that draw() clears, so drawing them once here
        // keeps them for the life of the image.
        image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        graphics = image.createGraphics();
        drawBackground();
    }

    private Plotter() {
    }

    public BufferedImage getImage() {
        return image;
    }

    /**
     * Returns the same image object every time, so an image a caller already holds also changes on
     * later redraws.
     */
    public BufferedImage draw() throws GeckoGripperException {
        refreshGraph();
        plotForceLine();
        return image;
    }

    public synchronized void addForceValue(Integer value) {
        // Drops the oldest value once 500 are stored; for example, the 501st call removes the
        // first value before appending.
        if (forceValues.size() >= X_AXIS_LENGTH) {
            forceValues.removeFirst();
        }

        // A reading of 40 is stored as row 255 - (80 + 25) = 150. Negative readings bypass the
        // conversion, so plotLine draws no segment that touches them.
        forceValues.addLast(value >= 0 ? getYonPlot(value) : value);
    }

    private static void drawBackground() {
        graphics.setColor(BACKGROUND_COLOR);
        graphics.fillRect(0, 0, WIDTH, HEIGHT);
        drawAxis();
        drawLabels();
        drawScale();
    }

    private static void drawAxis() {
        drawAxisLines();
        drawArrows();
    }

    /**
     * Outer arrowhead halves lie left of x=50 or below row 230, outside the cleared rectangle, so
     * only the inner halves and the axis lines need redrawing.
     */
    private void refreshGraph() {
        cleanGraph();
        drawAxisLines();
        drawArrowsInside();
    }

    private void cleanGraph(){
        graphics.setColor(BACKGROUND_COLOR);
        int x = X_AXIS_LEFT_OFFSET;
        int y = 0;
        int width = WIDTH - X_AXIS_LEFT_OFFSET;
        // Height is getY(25) = 230, so the fill covers rows 0–229 from x=50 rightwards and leaves
        // the X axis at row 230 intact. It wipes the Y axis column, which refreshGraph then
        // redraws.
        int height = getY(Y_AXIS_OFFSET);
        graphics.fillRect(x,y,width,height);
    }

    private static void drawAxisLines(){
        /* X axis */
        graphics.setColor(AXIS_COLOR);
        // X axis runs along row 230 from x=50 to 568; the Y axis rises from row 230 to row 17.
        graphics.drawLine(X_AXIS_LEFT_OFFSET, getY(Y_AXIS_OFFSET),
                X_END_OF_AXIS_X, getY(Y_AXIS_OFFSET));
        /* Y axis */
        graphics.drawLine(X_AXIS_LEFT_OFFSET, getY(Y_AXIS_OFFSET),
                X_AXIS_LEFT_OFFSET, Y_END_OF_AXIS_Y);
    }

    private static void drawArrows() {
        graphics.setColor(AXIS_COLOR);
        drawArrowsInside();
        drawArrowsOutside();
    }

    private static void drawArrowsInside() {
        /* X axis */
        graphics.drawLine(X_END_OF_AXIS_X, getY(Y_AXIS_OFFSET),
                X_END_OF_AXIS_X - ARROW_LENGTH, getY(Y_AXIS_OFFSET) - ARROW_LENGTH);
        /* Y axis */
        graphics.drawLine(X_AXIS_LEFT_OFFSET, Y_END_OF_AXIS_Y,
                X_AXIS_LEFT_OFFSET + ARROW_LENGTH, Y_END_OF_AXIS_Y + ARROW_LENGTH);
    }

    private static void drawArrowsOutside() {
        /* X axis */
        graphics.drawLine(X_END_OF_AXIS_X, getY(Y_AXIS_OFFSET),
                X_END_OF_AXIS_X - ARROW_LENGTH, getY(Y_AXIS_OFFSET) + ARROW_LENGTH);
        /* Y axis */
        graphics.drawLine(X_AXIS_LEFT_OFFSET, Y_END_OF_AXIS_Y,
                X_AXIS_LEFT_OFFSET - ARROW_LENGTH, Y_END_OF_AXIS_Y + ARROW_LENGTH);
    }

    /**
     * Draw graph labels
     */
    private static void drawLabels() {
        // Draw labels
        Font font = new Font(null, Font.PLAIN, LABEL_FONT_SIZE);
        AffineTransform affineTransform = new AffineTransform();
        affineTransform.rotate(Math.toRadians(VERTICAL_TEXT_ROTATION_ANGLE_IN_DEGREES), 0, 0);
        Font rotatedFont = font.deriveFont(affineTransform);

        // Vertical label "Force"
        graphics.setFont(rotatedFont);
        // Force
        graphics.setColor(FORCE_LINE_COLOR);
        // Rotating the font by 270 degrees makes the text read bottom to top. It is drawn at x=17
        // and row getY(100) = 155.
        graphics.drawString(FORCE_LABEL, Y_AXIS_LABEL_X, getY(Y_AXIS_FORCE_LABEL_Y));

        // Time label
        graphics.setFont(font);
        graphics.setColor(AXIS_COLOR);
        graphics.drawString(TIME_LABEL, X_AXIS_TIME_LABEL_X, getY(X_AXIS_TIME_LABEL_Y));
    }

    private static void drawScale(){
        graphics.setColor(AXIS_COLOR);
        Font font = new Font(null, Font.PLAIN, SCALE_FONT_SIZE);
        graphics.setFont(font);

        /* Y axis */
        for(int a = 0; a < 102; a+= SCALE_SMALL_STEP){
            int y = getYonPlot(a);
            int smallDashEndX = X_AXIS_LEFT_OFFSET - SCALE_DASH_WIDTH;
            graphics.drawLine(X_AXIS_LEFT_OFFSET, y, smallDashEndX ,y);

            // Multiples of 50 get a tick twice as long and a number label.
            if(a%SCALE_BIG_STEP == 0){
                graphics.drawLine(smallDashEndX, y, smallDashEndX-SCALE_DASH_WIDTH ,y);
                // Shifts the label further left as the digit count grows: 15 px for 0, 20 px for
                // 50 and 25 px for 100.
                int fontPos = a == 0 ? 15 : a == 50 ? 20 :25 ;
                graphics.drawString(String.valueOf(a),X_AXIS_LEFT_OFFSET - fontPos,y + SCALE_SMALL_STEP/2);
            }
        }
    }

    private void plotForceLine() throws GeckoGripperException {
        // Plots a shallow copy, so values appended during plotting don't change the list being
        // drawn. The cast is needed because clone returns Object.
        plotLine(FORCE_LINE_COLOR, (List<Integer>) forceValues.clone());
    }

    /**
     * Plot line of given values in given color
     *
     * @param color - color of the line
     * @param values - FIFO values for plotting
     */
    private void plotLine(Color color, List<Integer> values) throws GeckoGripperException {
        graphics.setColor(color);
        // Starts at x=50, the Y axis column.
        int x = getXonPlot(0);
        int nextIndex = 1;

        for (Integer value : values) {
            // A segment is drawn only when both endpoints are non-negative pixel rows. x advances
            // one pixel per drawn segment; nextIndex always follows the current value.
            if(value >= 0 && nextIndex < values.size()) {
                int nextX = x + 1;
                Integer nextValue = values.get(nextIndex);
                if(nextValue >= 0) {
                    graphics.drawLine(x, value, nextX, nextValue);
                    x = nextX;
                }
            }
            nextIndex++;
        }
    }

    /**
     * Convert a value to Y-plot coordinate
     *
     * @param y - value
     * @return Y-coordinate on plot
     */
    private static int getYonPlot(int y) {
        // Each unit is 2 px above the X axis: 0 maps to row 230, the axis itself, and 100 to row
        // 30.
        return getY(y*2 + Y_AXIS_OFFSET);
    }

    /**
     * Convert a value to X-plot coordinate
     *
     * @param x - value
     * @return X-coordinate on plot
     */
    private static int getXonPlot(int x) {
        // Offsets by the left margin, so index 0 lands on the Y axis at x=50.
        return getX(x + X_AXIS_LEFT_OFFSET);
    }

    /**
     * Convert a Y-value to Y-coordinate
     *
     * @param y - value to convert
     * @return Y-coordinate
     */
    private static int getY(int y) {
        // Flips the axis direction, because image rows count down from the top edge.
        return HEIGHT - y;
    }

    /**
     * Convert a X-value to X-coordinate
     *
     * @param x - value to convert
     * @return X-coordinate
     */
    private static int getX(int x) {
        return x;
    }

    /**
     * The image keeps the old line until the next draw() clears and replots it.
     */
    public static void clearValues(){
        forceValues.clear();
    }
}
