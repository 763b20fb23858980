/*
 * Places a widget in its group's grid: the cell at row and column, how many rows and columns it
 * spans, and style names for the cell. The constructor sets each value once and checks none, so
 * zero or negative spans pass through unchanged.
 */
package org.telnevio.forms.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Position of a widget in its group
 */
public class WidgetPosition implements IsSerializable {

    private int row;

    private int column;

    /**
     * Zero after the no-argument constructor, as are the other ints.
     */
    private int rowspan;

    private int colspan;

    private String cellStyles;

    public WidgetPosition() {
    }

    public WidgetPosition(final int row, final int column, final int rowspan, final int colspan, final String cellStyles) {
        this.row = row;
        this.column = column;
        this.rowspan = rowspan;
        this.colspan = colspan;
        this.cellStyles = cellStyles;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public int getRowspan() {
        return rowspan;
    }

    public int getColspan() {
        return colspan;
    }

    public String getCellStyles() {
        return cellStyles;
    }

}
