/**
 * A rectangle read from an .act file. x and y are offsets from the owner's anchor point: the
 * sprite position for collision boxes, the draw point for parts.
 */
public final class Region {
    short x;
    short y;
    short width;
    short height;
}
