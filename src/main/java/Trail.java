/*
 * Runs short-lived particle effects: streak mode keeps several points whose velocities decay each
 * update and draws them as two-line streaks, while point mode moves one position by a fixed step.
 * A static pool of 28 is built once, 10 streak entries then point entries, and obtain hands out a
 * matching entry or makes a new one.
 */
import javax.microedition.lcdui.Graphics;

// Particle effect: either a burst of short streaks that slow down, or a single moving point
public final class Trail {
    public boolean visible    = true;
    private int mode = 0; // 1 = streak particles, 0 = single moving point
    public boolean stopped;
    public boolean fresh;
    public int stepX, stepY;
    private int posX, posY;
    public boolean alive      = true;
    private static Trail[] pool = new Trail[28];
    private short[][] points;
    private byte[][]  velocities;

    // Fills the pool: the first 10 entries are streak particles
    public static void initPool() {
        for (int i = 0; i < 28; i++)
            pool[i] = i < 10 ? new Trail(0, 0, 3, 0, 1) : new Trail();
    }

    public static Trail obtain(int mode) {
        for (int i = 0; i < 28; i++) {
            // Returns the first pooled entry that is alive with the asked mode; otherwise a new
            // unpooled one.
            if (pool[i].alive && pool[i].mode == mode) return pool[i];
        }
        return mode == 1 ? new Trail(0,0,3,0,1) : new Trail();
    }

    public Trail(){this.mode=0;}

    public final void setPosition(int x,int y){posX=x;posY=y;}
    public final void setVisible(boolean v){visible=v;}

    public final void update(){
        if(mode==1){
            stopped=true;
            for(int i=0;i<points.length;i++){
                if(velocities[i][0]>0)velocities[i][0]--;else if(velocities[i][0]<0)velocities[i][0]++;
                if(velocities[i][1]>0)velocities[i][1]--;else if(velocities[i][1]<0)velocities[i][1]++;
                if(velocities[i][0]!=0||velocities[i][1]!=0){
                    // Points advance 1.5 times their velocity with integer truncation, so -5 moves
                    // -7; stopped stays true only once every velocity is zero.
                    points[i][0]+=velocities[i][0]*3/2;points[i][1]+=velocities[i][1]*3/2;stopped=false;
                }
            }
            return;
        }
        stopped=true;posX+=stepX;posY+=stepY;
    }

    public final void draw(Graphics g){
        if(visible&&mode==1){
            for(int i=0;i<points.length;i++){
                if(velocities[i][0]!=0||velocities[i][1]!=0){
                    g.setColor(16777215);
                    g.drawLine(points[i][0],points[i][1],points[i][0]-velocities[i][0],points[i][1]-velocities[i][1]);
                    // A second line one pixel lower, coloured by whether the player's part 2 is
                    // firing.
                    if(GameScreen.player.parts[2].firing) g.setColor(2616574);else g.setColor(16764006);
                    g.drawLine(points[i][0],points[i][1]+1,points[i][0]-velocities[i][0],points[i][1]-velocities[i][1]);
                }
            }
        }
    }

    public Trail(int x,int y,int count,int spread,int width){
        this.mode=1;
        points=new short[count][2];velocities=new byte[count][2];
        for(int i=0;i<count;i++){
            // spread 0 sends points left at 3..8, 1 right at 3..8, 2 either way up to 8; other
            // values leave x-velocity 0.
            if      (spread==0) velocities[i][0]=(byte)(-3-MathUtils.nextRandomAbs(6));
            else if (spread==1) velocities[i][0]=(byte)(3+MathUtils.nextRandomAbs(6));
            else if (spread==2) velocities[i][0]=(byte)MathUtils.nextRandom(9);
            velocities[i][1]=(byte)(-MathUtils.nextRandomAbs(6));
            points[i][0]=(short)(x+velocities[i][0]);
            // Vertical offset is -3..1 minus 0..width-1, so width must be positive.
            points[i][1]=(short)(y+velocities[i][1]+(MathUtils.nextRandom(3)-1-MathUtils.nextRandomAbs(width)));
        }
    }

    public final void scatter(int x,int y,int spread,int width){
        for(int i=0;i<velocities.length;i++){
            // Same scheme as the constructor with wider ranges: 3..11 sideways, -11..11 for spread
            // 2, up to 8 upward.
            if      (spread==0) velocities[i][0]=(byte)(-3-MathUtils.nextRandomAbs(9));
            else if (spread==1) velocities[i][0]=(byte)(3+MathUtils.nextRandomAbs(9));
            else if (spread==2) velocities[i][0]=(byte)MathUtils.nextRandom(12);
            velocities[i][1]=(byte)(-MathUtils.nextRandomAbs(9));
            points[i][0]=(short)(x+velocities[i][0]);
            points[i][1]=(short)(y+velocities[i][1]+(MathUtils.nextRandom(3)-1-MathUtils.nextRandomAbs(width)));
        }
    }
}
