/*
 * Stand-in for App Center's result callback (minified): takes one value.
 */
package unnamed;

public interface ValueConsumer<T> {
    void accept(T value);
}
