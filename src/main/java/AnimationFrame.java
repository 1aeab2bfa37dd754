/**
 * One frame of an .act file. hitbox (the body box) and attackBox are relative to the sprite
 * position; a box whose four values sum to 0 is absent. Each part is {region, dx, dy,
 * transform}: an index into the clip table, the piece's top-left offset from the draw point, and a
 * Sprite TRANS_* value.
 */
public final class AnimationFrame {
    Region hitbox = new Region();
    Region attackBox = new Region();
    int[][] parts;
}
