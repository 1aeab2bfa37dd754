import javax.microedition.lcdui.Graphics;

/**
 * A short-lived sprite kept in GameScreen.sprites next to the monsters: hit sparks, particles,
 * item drops and falling fire. Its team is 1, so the update and draw passes treat it as a
 * Projectile.
 */
public final class Projectile extends Entity {
    /**
     * Even values move right and odd values left, so both a Monster heading (2, 3) and a dirIndex
     * (0, 1) work.
     */
    int heading;
    /**
     * Pixels per tick. 0 keeps it in place.
     */
    int speed;
    /**
     * Non-zero makes it fall speed pixels per tick as well.
     */
    int falling;
    /**
     * Kind: 2 is a particle that scatters sideways, 6 an item drop that stays until the scene is
     * cleared. Other kinds play their animation once.
     */
    int kind;
    /**
     * Ticks left before it expires. 0 leaves it to the end of the animation.
     */
    int lifetime;
    boolean expired;

    /**
     * Loads base + ".png" and base + ".act".
     */
    public Projectile(String base, int mode) {
        super(base + ".png", base + ".act", mode);
        this.team = 1;
    }

    /**
     * Starts animation action from its first step. -1 keeps the current animation, which is 0
     * unless setAnimation chose another.
     */
    public final void initMove(int action) {
        this.setAnimation(action < 0 ? this.action : action);
        this.frame = 0;
        if (this.kind == 2) {
            this.heading = GameScreen.randomRange(0, 2);
            this.speed = GameScreen.randomRange(1, 5);
        }
    }

    public final void update() {
        if ((this.heading & 1) == 0) {
            this.worldX += this.speed;
        } else {
            this.worldX -= this.speed;
        }
        if (this.falling != 0) {
            this.worldY += this.speed;
        }
        this.advanceFrame();
        if (this.lifetime > 0 && --this.lifetime == 0) {
            this.expired = true;
        }
    }

    public final void finishAnimation() {
        if (this.frame >= this.frameTotal && this.lifetime == 0 && this.kind != 6) {
            this.expired = true;
        }
        super.finishAnimation();
    }

    public final void paint(Graphics g) {
        this.drawSprite(g, this.worldX + GameScreen.cameraX, this.worldY + GameScreen.cameraY);
    }
}
