/*
 * Supplies the game's random numbers, its fixed-point arithmetic and its degree-based sine and
 * arctangent tables, plus drawing helpers for wedges, triangles, rain and beams. All state is
 * static: the precision set by initTables is shared by fixedMul, fixedDiv and fixedSqrt, and
 * buildAtan switches it to 10 fraction bits, which distance also assumes. buildSin must run before
 * sin, cos, drawRain or drawBeams, and buildAtan before atan2Deg, since both tables start null.
 * Rain and beam particles persist in static arrays between frames.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

// Random numbers, fixed-point math, trigonometry tables and screen effects
public final class MathUtils implements Constants {
    private static Random random = new Random();
    private static int[][] stars   = new int[10][3]; // warp star positions: [x,y,depth]
    private static int[][] streaks = new int[40][6]; // beam streak data: [active,sx,sy,ex,ey,flag]
    /**
     * shift is the count of fraction bits, one is 1<<shift and mask keeps the fraction bits;
     * initTables rescales the other constants to match.
     */
    private static int shift=0,mask=0,baseAngle,scale=1,one,angleConst,
        negCoeff,coeffH,coeffI,coeffJ;
    private static final int[] coeffsA;
    private static int[] coeffsAScaled = new int[(coeffsA=new int[]{
        43690,26214,18724,14563,11916,10036,9698
    }).length];
    private static final int[] coeffsB;
    private static int[] coeffsBScaled = new int[(coeffsB=new int[]{10922,-182,4}).length];
    private static byte[] atanTable;
    private static short[] sinTable;

    static {
        for(int i=0;i<4;i++) scale*=10;
        // Starts at 13 fraction bits; buildAtan later drops this to 10.
        initTables(13);
    }

    /**
     * Java's % keeps the dividend's sign, so this lies in -(n-1)..n-1 while nextRandomAbs folds it
     * into 0..n-1; both throw for n of 0.
     */
    public static int nextRandom(int n)   {return random.nextInt()%n;}
    public static int nextRandomAbs(int n){return Math.abs(random.nextInt()%n);}

    // Fills a trapezoid in 5-pixel bands, clipped above the bottom bar
    public static void fillWedge(Graphics g,int x1,int x2,int y1,int x3,int x4,int y2){
        int n=y2-y1;if(n==0)return;
        // Per-row edge steps in 10-bit fixed point: with x1=10, x3=0 and n=10, n2 is 1024, moving
        // the left edge one pixel outward per row.
        int n2=(x1-x3<<10)/n,n3=(x4-x2<<10)/n;
        // Each 5-row band is one fillRect; bands starting at or below 20 pixels above the screen
        // bottom are not drawn.
        for(int i=0;i<n&&i<GameEngine.screenHeight-20-y1;i+=5){
            g.fillRect(x1-(n2*i>>10),y1+i,x2-x1+((n3+n2)*i>>10),5);
        }
    }

    // Scanline triangle fill with fixed-point edge slopes
    public static void fillTriangle(Graphics g,int x1,int y1,int x2,int y2,int x3,int y3){
        // Sort so that A has the largest y and C the smallest
        int ax,ay,bx,by,cx,cy;
        if(y1>y2&&y1>y3){
            ax=x1;ay=y1;
            if(y2>y3){bx=x2;by=y2;cx=x3;cy=y3;}
            else     {bx=x3;by=y3;cx=x2;cy=y2;}
        } else if(y2>y3){
            ax=x2;ay=y2;
            if(y1>y3){bx=x1;by=y1;cx=x3;cy=y3;}
            else     {bx=x3;by=y3;cx=x1;cy=y1;}
        } else {
            ax=x3;ay=y3;
            if(y1>y2){bx=x1;by=y1;cx=x2;cy=y2;}
            else     {bx=x2;by=y2;cx=x1;cy=y1;}
        }
        // A flat triangle draws nothing, which also keeps the slope divisions from dividing by
        // zero.
        if(ay==cy)return;
        int slopeAC=(ax-cx<<10)/(ay-cy);
        // Rows from B up to A
        int rows;
        if((rows=ay-by)!=0){
            int slopeAB=(ax-bx<<10)/rows,hstart=0;
            while(hstart<rows){
                int ry;
                // Rows above the screen jump straight to row 0; rows past the bottom bar end this
                // half.
                if((ry=by+hstart)<0){hstart=-by;ry=0;}else if(ry>GameEngine.screenHeight-20)break;
                g.drawLine(bx+(hstart*slopeAB>>10),ry, cx+((ry-cy)*slopeAC>>10),ry);
                hstart++;
            }
        }
        // Rows from C up to B
        if((rows=by-cy)!=0){
            // Chosen so that cx minus row times this step reaches bx when row equals rows.
            int slopeBC=(cx-bx<<10)/rows;
            for(int row=0;row<rows;){
                int ry;
                if((ry=cy+row)<0){row=-cy;ry=0;}else if(ry>GameEngine.screenHeight-20)return;
                g.drawLine(cx-(row*slopeBC>>10),ry,cx+(row*slopeAC>>10),ry);
                row++;
            }
        }
    }

    // Fixed-point distance between two movers
    public static int distance(Mover a,Mover b){
        if(a==null||b==null)return 0;
        int dx=a.posX-b.posX, dy=a.posY-b.posY;
        // dx*(dx>>10) squares a 10-bit fixed-point value while dropping fraction bits early,
        // staying within int range longer than dx*dx would.
        return fixedSqrt(dx*(dx>>10)+dy*(dy>>10));
    }

    // Gap in track points between two movers, across laps or wrapped around the track
    public static int trackGap(Mover a,Mover b,boolean lapAware){
        if(lapAware){
            if(a.lap==b.lap)return a.trackIndex-b.trackIndex;
            int indexA,indexB;
            // Each lap between the movers adds trackPoints.length-1 indices: with length 101, a on
            // lap 2 at 5 and b on lap 1 at 90 gives 105-90 = 15.
            if(b.lap>a.lap){indexA=a.trackIndex;indexB=b.trackIndex+(b.lap-a.lap)*(GameScreen.trackPoints.length-1);}
            else             {indexA=a.trackIndex+(a.lap-b.lap)*(GameScreen.trackPoints.length-1);indexB=b.trackIndex;}
            return indexA-indexB;
        }
        int gap;
        // A gap longer than half the track is taken the other way round: with length 101, indices
        // 95 and 5 give 90, which becomes -10.
        if(Math.abs(gap=a.trackIndex-b.trackIndex)>GameScreen.trackPoints.length/2){
            if(gap<0)gap=a.trackIndex-b.trackIndex+GameScreen.trackPoints.length-1;
            else   gap=a.trackIndex-b.trackIndex-GameScreen.trackPoints.length+1;
        }
        return gap;
    }

    // Signed difference of two angles in degrees, within (-180, 180)
    public static int angleDelta(int a,int b){
        int d;
        // For a=10 and b=350, d of -340 gains a turn and becomes 20.
        if((d=a-b)>=180)d-=360;else if(d<=-180)d+=360;
        return d;
    }

    // Rain: streaks flying towards the viewer
    public static void drawRain(Graphics g){
        // Respawn or advance star particles
        for(int i=0;i<10;i++){
            // All depths start at 0, so the first call spawns every star; x and y are scaled by
            // depth over the projection factors so projecting back lands on the random screen
            // offset.
            if(stars[i][2]<=64){
                int x=nextRandom(Constants.centerX),y=nextRandomAbs(50);
                stars[i][2]=nextRandomAbs(128)+128;
                stars[i][0]=x*stars[i][2]/150;stars[i][1]=y*stars[i][2]/140;
            } else {
                stars[i][1]+=32*sin(10)>>10;
                stars[i][2]-=32*cos(10)>>10;
            }
        }
        // Render star streaks
        for(int i=0;i<10;i++){
            int z=stars[i][2],x=stars[i][0],y=stars[i][1];
            int sx=x*150/z,sy=y*140/z;
            // The streak's tail is the star 4 units further along its fixed 10-degree path,
            // projected the same way.
            int y2=y+(4*sin(10)>>10);
            int z2=z-(4*cos(10)>>10);
            int ex=x*150/z2,ey=y2*140/z2;
            g.setColor(12303291);
            g.drawLine(sx+Constants.centerX,sy,ex+Constants.centerX,ey);
        }
    }

    // Radial white beams around the screen centre
    public static void drawBeams(Graphics g){
        for(int i=0;i<40;i++){
            if(streaks[i][0]==0&&nextRandomAbs(2)==0){
                streaks[i][0]=1;
                // Slot i covers i*9 degrees, so 40 slots circle the screen, jittered by -9..9
                // degrees.
                int angle=i*9+nextRandom(10);
                int innerRadius=GameEngine.randomRange(GameEngine.screenHeight/3,GameEngine.screenHeight>>1);
                streaks[i][1]=(GameEngine.screenWidth>>1)+(innerRadius*cos(angle)>>10);
                streaks[i][2]=(GameEngine.screenHeight>>1)+(innerRadius*sin(angle)>>10);
                int outerRadius=GameEngine.randomRange(GameEngine.screenHeight>>1,(GameEngine.screenHeight>>1)+(GameEngine.screenHeight>>3));
                streaks[i][3]=streaks[i][1]+(outerRadius*cos(angle)>>10);
                streaks[i][4]=streaks[i][2]+(outerRadius*sin(angle)>>10);
                streaks[i][5]=1;
            }
        }
        for(int i=0;i<40;i++){
            if(streaks[i][0]==1){
                g.setColor(16777215);
                g.drawLine(streaks[i][1],streaks[i][2],streaks[i][3],streaks[i][4]);
                // Clearing right after drawing makes every beam last one frame.
                streaks[i][0]=0;
            }
        }
    }

    // Sets the fixed-point precision and derives the scaled constants
    private static void initTables(int n){
        if(n>13||n<0)return;
        shift=n;angleConst=205887>>16-n;one=1<<n;
        // The constants carry 16 fraction bits; shifting by 16-n rescales them to n bits.
        negCoeff=-1228>>16-n;coeffH=4866>>16-n;coeffI=13901>>16-n;coeffJ=102939>>16-n;
        int i;
        for(i=0;i<coeffsA.length;i++)coeffsAScaled[i]=coeffsA[i]>>16-n;
        for(i=0;i<coeffsB.length;i++)coeffsBScaled[i]=coeffsB[i]>>16-n;
        mask=one-1;baseAngle=fixedDiv(180<<shift,angleConst);
    }
    private static int fixedMul(int a,int b){
        if(a==0||b==0)return 0;
        boolean negA=false,negB=false;
        if(a<0){negA=true;a=-a;}if(b<0){negB=true;b=-b;}
        // Whole and fraction parts are multiplied separately so the four partial products avoid
        // the overflow of (a*b)>>shift; the sign is restored afterwards.
        int result=((a>>shift)*(b>>shift)<<shift)+(a&mask)*(b>>shift)+(a>>shift)*(b&mask)+((a&mask)*(b&mask)>>shift);
        if(negA^negB)result=-result;
        return result;
    }
    private static int fixedDiv(int a,int b){
        if(a==0)return 0;
        // A zero divisor saturates to the largest int of the dividend's sign.
        if(b==0)return a<0?Integer.MIN_VALUE+1:Integer.MAX_VALUE;
        boolean na=false,nb=false;
        if(a<0){na=true;a=-a;}if(b<0){nb=true;b=-b;}
        int ba=0,bb=0;
        while((a&1<<30-ba)==0)ba++;while((b&1<<bb)==0)bb++;
        // a was shifted up until bit 30 is set and b stripped of trailing zeros, so shift-(ba+bb)
        // corrects the scale: at 10 bits, 2048/1024 gives 2^30/1 shifted right 19, that is 2048 or
        // 2.0.
        int sc=shift-(ba+bb);int res=(a<<ba)/(b>>bb);
        if(sc>0)res<<=sc;else res>>=-sc;
        if(na^nb)res=-res;
        return res;
    }
    public static int fixedSqrt(int a){
        // Eight Newton steps from (a+one)/2; at 10 bits, a=4096 starts at 2560 and moves toward
        // 2048.
        int r=a+one>>1;for(int i=0;i<8;i++)r=r+fixedDiv(a,r)>>1;return r;
    }
    // Angle in degrees from the second point to the first, via the lookup table
    public static int atan2Deg(int dx,int dy,int cx,int cy){
        int xPos=1,yPos=1,ax=dx-cx,ay=dy-cy;
        if(ax==0)return ay>=0?0:180;
        if(ay==0)return ax>=0?270:90;
        if(ay<0)yPos=0;if(ax<0)xPos=0;
        int absX=Math.abs(ax),absY=Math.abs(ay),total=absX+absY;
        // Both offsets are non-zero here, so each share stays below total and ix, iy stay within
        // 0..19, inside the 400 entries.
        int ix=absX*20/total,iy=absY*20/total;
        // The sign pair picks a 90-degree offset, and alternate quadrants swap ix and iy to read
        // the table mirrored.
        if(xPos==0&&yPos!=0)return atanTable[ix*20+iy];
        if(xPos==0)return 90+atanTable[iy*20+ix];
        if(yPos==0)return 180+atanTable[ix*20+iy];
        return 270+atanTable[iy*20+ix];
    }
    public static void buildAtan(){
        // Leaves the shared precision at 10 bits for every later fixed-point call; entry i*20+j
        // comes from the ratio (i+1)/(j+1).
        initTables(10);atanTable=new byte[400];int k,i,numer,result,j;
        for(i=0,k=0;i<20;i++)for(j=0;j<20;j++,k++){
            int tValue=fixedDiv(numer=(i+1<<10)/(j+1),fixedSqrt(one+fixedMul(numer,numer)));
            boolean neg=false;
            if(tValue<0){neg=true;tValue=-tValue;}
            int copy=fixedSqrt(one-tValue);
            int poly=fixedMul(fixedMul(fixedMul(negCoeff,tValue)+coeffH,tValue)-coeffI,tValue)+coeffJ;
            result=angleConst/2-fixedMul(copy,poly);
            if(neg)result=-result;
            atanTable[k]=(byte)(fixedMul(result,baseAngle)+5>>10);
        }
    }
    public static void buildSin(){
        sinTable=new short[360];
        int i,cosAcc=1024*57,sinAcc=0;
        for(i=0;i<=90;i++){
            // The accumulators feed each other, each divided by 57 per degree, giving values in
            // units of 1024 for 0..90.
            int value=sinAcc/57;sinTable[i]=(short)value;cosAcc-=value;sinAcc+=cosAcc/57;
        }
        // The rest follows by symmetry: 91..180 mirror 89..0 and 181..359 negate 1..179.
        for(i=1;i<=90;i++)sinTable[i+90]=sinTable[90-i];
        for(i=1;i<180;i++)sinTable[i+180]=(short)-sinTable[i];
    }
    public static int sin(int a){
        // Values of 360 and above are reduced mod 360 and negatives lifted by a turn, so sin(-30)
        // reads entry 330.
        if(a>=360)a%=360;else if(a<0){if(a<-360)a%=360;a+=360;}return sinTable[a];
    }
    public static int cos(int a){
        a+=90;if(a>=360)a%=360;else if(a<0){if(a<-360)a%=360;a+=360;}return sinTable[a];
    }
    public static int max3(int a,int b,int c){
        if(a>b){if(a>c)return a;else return c;}
        if(b>c)return b;else return c;
    }
    public static int min3(int a,int b,int c){
        if(a<b){if(a<c)return a;else return c;}
        if(b<c)return b;else return c;
    }
}
