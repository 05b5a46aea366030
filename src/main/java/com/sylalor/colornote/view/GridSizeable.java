/*
 * Lets a grid adapter receive the column setting and text size that its grid picks.
 */
package com.sylalor.colornote.view;

public interface GridSizeable {
    public void setColumnWidth(int columnWidth);
    
    public void setTextSize(float textSize);
}
