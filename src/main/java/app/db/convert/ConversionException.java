/*
 * Checked exception that NumberConverter.convertTo throws for an unsupported number class.
 */
package app.db.convert;

public class ConversionException extends Exception {
    public ConversionException(String message) {
        super(message);
    }

}
