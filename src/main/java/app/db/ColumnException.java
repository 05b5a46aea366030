/*
 * Unchecked exception that ColumnReader throws when a cursor lacks the column.
 */
package app.db;

public class ColumnException extends RuntimeException {
    private static final long serialVersionUID = 6391768500219365144L;

    public ColumnException(String message) {
        super(message);
    }

}
