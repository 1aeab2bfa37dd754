import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite drawn from a PNG and its .act file. The .act gives the clip table (sheet), the frames
 * and the animations, each animation a list of frame numbers. team 0 marks a Monster and any other
 * value a Projectile.
 */
public class Entity {
    int worldX;
    int worldY;
    int screenX;
    int screenY;
    int lastX;
    int lastY;
    /**
     * Step within the current animation.
     */
    int frame;
    int frameTotal;
    /**
     * Step an animation returns to after its last one. A value past the end holds the last step.
     */
    int loopFrame;
    /**
     * The current animation, chosen by setAnimation.
     */
    int action;
    /**
     * Draw pass: -1 ground, 0 normal, 1 on top.
     */
    int layer;
    int team;
    MapDataReader actionData;
    Region[] sheet;
    AnimationFrame[] frames;
    IndexGroup[] animations;
    Image image;

    public Entity() {
    }

    public Entity(String imagePath, String actionPath, int mode) {
        this.loadSprite(imagePath, actionPath, mode);
    }

    /**
     * Mode 0 loads through the shared 20-slot caches, which resetGame empties. Any other mode loads
     * a private copy, so release() frees it; the large menu sprites use mode 1.
     */
    public final void loadSprite(String imagePath, String actionPath, int mode) {
        if (mode == 0) {
            this.image = GameScreen.loadCachedImage(imagePath);
            this.actionData = GameScreen.loadCachedData(actionPath);
        } else {
            this.image = GameScreen.loadImageOrNull(imagePath);
            byte[] data = GameScreen.readResourceBytes(actionPath);
            if (data != null) {
                this.actionData = new MapDataReader(data);
            }
        }
        // A missing .act leaves sheet null, which Monster.render checks before drawing.
        if (this.actionData != null) {
            this.sheet = this.actionData.regions;
            this.frames = this.actionData.frames;
            this.animations = this.actionData.groups;
        }
    }

    /**
     * Callers repeat this every tick, so the running animation keeps its step. Another animation
     * starts at step 0.
     */
    public final void setAnimation(int action) {
        if (action != this.action) {
            this.action = action;
            this.frame = 0;
        }
        this.frameTotal = this.animations[action].indices.length;
    }

    public final void advanceFrame() {
        this.frame++;
        this.finishAnimation();
    }

    /**
     * Runs after every step. Past the last step the animation goes back to loopFrame, which is
     * first clamped to the last step.
     */
    public void finishAnimation() {
        if (this.frame >= this.frameTotal) {
            if (this.loopFrame >= this.frameTotal) {
                this.loopFrame = this.frameTotal - 1;
            }
            this.frame = this.loopFrame;
        }
    }

    private AnimationFrame currentFrame() {
        return this.frames[this.animations[this.action].indices[this.frame]];
    }

    /**
     * Draws every part of the current frame, each offset from (x, y).
     */
    public final void drawSprite(Graphics g, int x, int y) {
        int[][] parts = this.currentFrame().parts;
        for (int i = 0; i < parts.length; i++) {
            Region clip = this.sheet[parts[i][0]];
            GameScreen.drawTransformedImage(g, this.image, clip.x, clip.y, clip.width, clip.height,
                    x + parts[i][1], y + parts[i][2], parts[i][3], true);
        }
    }

    /**
     * Part n of the current frame as a new rectangle relative to the draw point: its offset and
     * the size of its clip, turned for transforms 4 to 7. The menu sprites use parts as anchors
     * for the values drawn over them.
     */
    public final Region getRegion(int n) {
        int[] part = this.currentFrame().parts[n];
        Region clip = this.sheet[part[0]];
        Region r = new Region();
        r.x = (short) part[1];
        r.y = (short) part[2];
        if (part[3] < 4) {
            r.width = clip.width;
            r.height = clip.height;
        } else {
            r.width = clip.height;
            r.height = clip.width;
        }
        return r;
    }

    /**
     * The body box of the current frame, relative to worldX/worldY, or null when it has none.
     */
    public final Region getHitbox() {
        return present(this.currentFrame().hitbox);
    }

    /**
     * The attack box of the current frame, relative to worldX/worldY, or null when it has none.
     */
    public final Region getAttackBox() {
        return present(this.currentFrame().attackBox);
    }

    private static Region present(Region box) {
        if (box.x + box.y + box.width + box.height == 0) {
            return null;
        }
        return box;
    }

    public final void release() {
        this.image = null;
        this.actionData = null;
        this.sheet = null;
        this.frames = null;
        this.animations = null;
    }
}
