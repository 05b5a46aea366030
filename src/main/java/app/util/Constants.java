/*
 * Empty final class that declares no members and cannot be subclassed.
 */
package app.util;

public final class Constants {
}
