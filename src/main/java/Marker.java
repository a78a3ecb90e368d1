/*
 * Plays a single sprite animation at a height-based scale while playing is set; draw both paints
 * each frame and performs the one-time shutdown once a finishing animation has ended.
 */
import javax.microedition.lcdui.Graphics;

public final class Marker extends GameObject
{

    int layer;
    AnimationPlayer animation;
    int animIndex;
    GameObject owner;
    boolean playing;
    boolean finishing;

    public Marker(int ownerId, int spriteId, int trackIndex, int type, int heading, int size, boolean finishWhenDone)
    {
        super(ownerId);
        this.animation = null;
        this.layer = 0;
        this.animIndex = 0;
        this.playing = true;

        this.trackIndex = trackIndex;
        this.extra = heading;
        this.size = 3072;
        this.visible = true;
        this.layer = type;
        this.animation = new AnimationPlayer(spriteId, 0);
        // The size argument selects the animation sequence, while the object's own size field
        // stays fixed at 3072.
        this.animIndex = size;
        this.animation.setAnimation(this.animIndex, finishWhenDone);
    }

    public final void drawSimple(Graphics g, int height)
    {
    }

    @Override
    public final void draw(Graphics g, int screenX, int screenY, int height)
    {
        if (this.playing)
        {
            // After a finishing animation ends, it is reset to its sequence without the finish
            // flag and playing is cleared, so later draw calls paint nothing.
            if (this.finishing && this.animation.isFinished())
            {
                this.animation.setAnimation(this.animIndex, false);
                this.finishing = false;
                this.playing = false;
                return;
            }
            // Height becomes the scale but is capped at 100, so a height of 150 draws at 100.
            if (height > 100)
            {
                height = 100;
            }
            this.animation.setScale(height);
            this.animation.paint(g, screenX, screenY);
        }
    }
}
