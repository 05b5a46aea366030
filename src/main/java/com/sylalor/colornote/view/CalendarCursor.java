/*
 * Tracks one selected cell in the 6-row by 7-column month grid kept by MonthDisplayHelper, and
 * moves it by day or by week. The row and column fields are the cursor, and the helper's current
 * month is state that the move methods change through nextMonth and previousMonth. Each move
 * method returns true only when the month changed, so the caller can refresh the grid it shows.
 */
package com.sylalor.colornote.view;

import android.util.MonthDisplayHelper;

public class CalendarCursor extends MonthDisplayHelper {
    private int row;
    private int column;

    public CalendarCursor(int year, int month, int dayOfMonth, int weekStartDay) {
        super(year, month, weekStartDay);
        this.row = getRowOf(dayOfMonth);
        this.column = getColumnOf(dayOfMonth);
    }

    public void setPosition(int row, int column) {
        this.row = row;
        this.column = column;
    }
    
    public void setDayOfMonth(int dayOfMonth) {
    	this.row = getRowOf(dayOfMonth);
    	this.column = getColumnOf(dayOfMonth);
    }

    /**
     * Cells outside the month in row 0 belong to the previous month, and every other outside cell
     * belongs to the next month, so the result is always -1, 0 or 1.
     */
    public int getMonthOffset() {
        if (isWithinCurrentMonth(row, column)) {
            return 0;
        } else if (row == 0) {
            return -1;
        } else {
            return 1;
        }
    }

    public int getDay() {
        return getDayAt(row, column);
    }

    public boolean isAt(int row, int column) {
        return (this.row == row && this.column == column);
    }

    /**
     * Steps one cell right and wraps from column 6 to column 0 of the next row. If that cell
     * leaves the month, the helper moves to the next month and row 0 is scanned from column 0 to
     * the first in-month cell, which is day 1.
     */
    public boolean nextDay() {
        boolean sync = false;
        if (column == 6) {
            row += 1;
            column = 0;
        } else {
            column += 1;
        }
        if (!isWithinCurrentMonth(row, column)) {
            sync = true;
            nextMonth();
            row = 0;
            column = 0;
            while (!isWithinCurrentMonth(row, column)) {
                column += 1;
            }
        }
        return sync;
    }

    /**
     * Mirror of nextDay. It wraps from column 0 to column 6 of the row above, and leaving the
     * month lands on the last day of the previous month.
     */
    public boolean previousDay() {
        boolean sync = false;
        if (column == 0) {
            row -= 1;
            column = 6;
        } else {
            column -= 1;
        }
        if (!isWithinCurrentMonth(row, column)) {
            sync = true;
            previousMonth();
            int lastDayOfMonth = getNumberOfDaysInMonth();
            row = getRowOf(lastDayOfMonth);
            column = getColumnOf(lastDayOfMonth);
        }

        return sync;
    }

    /**
     * Keeps the weekday column. On overflow it moves to the next month and picks the first row
     * where that column falls inside the month.
     */
    public boolean nextWeek() {
        boolean sync = false;
        if (isWithinCurrentMonth(row + 1, column)) {
            row += 1;
        } else {
            sync = true;
            nextMonth();
            row = 0;
            while (!isWithinCurrentMonth(row, column)) {
                row += 1;
            }
        }
        return sync;
    }

    /**
     * Scanning starts from row 5, the last grid row, and moves up to the last row where the same
     * column falls inside the previous month.
     */
    public boolean previousWeek() {
        boolean sync = false;
        if (isWithinCurrentMonth(row - 1, column)) {
            row -= 1;
        } else {
            sync = true;
            previousMonth();
            row = 5;
            while (!isWithinCurrentMonth(row, column)) {
                row -= 1;
            }
        }
        return sync;
    }
}
