/**
 * Indices read from map data, in file order.
 */
public final class IndexGroup {
    int[] indices;
}
