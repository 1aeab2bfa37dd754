/**
 * One animation of an .act file: its frame numbers, in file order.
 */
public final class IndexGroup {
    int[] indices;
}
