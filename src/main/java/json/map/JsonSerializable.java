/*
 * Declares one method through which an object writes itself as JSON text.
 */
package json.map;

/**
 * An object that writes itself as JSON text.
 */
public interface JsonSerializable {
    String toJsonString();
}
