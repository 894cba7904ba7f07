/*
 * Declares an interface with no methods, so implementing it only adds a type other code can test
 * for.
 */
package app.marker;

public interface LoginMarker {
}
