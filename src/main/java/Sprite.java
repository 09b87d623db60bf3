/*
 * Models one game object: a world position with height z, a velocity, a collision box sized by its
 * numeric type, a numbered state and an AnimationPlayer. setup (or the full constructor) sets the
 * box by type and enters an initial state through setState, which picks an animation id from type
 * and state, copies that animation from Resources into the animator and sets its looping. update
 * moves the animation (or, for a few types, the position) along; advanceState switches states when
 * timers or one-shot animations run out; draw projects the position through GolfGame and paints
 * the current frame. State 7 makes update, advanceState and draw return at once. Ages are measured
 * on the world clock from the last state change, so world must stay set until dispose.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {

   public int x;
   public int y;
   /**
    * Height above the ground; getScreenY and draw pass it to GolfGame.toScreenY, and advanceState
    * raises it for type 212.
    */
   public int z;
   /**
    * Heading in units of 1024 per full turn, as lookupFrame masks it with 1023; in this class only
    * lookupFrame reads it, to pick a facing frame for types 198 and 199.
    */
   public int angle;
   /**
    * State 0 waits for advanceState to start the sprite at 1, and 7 stops update, advanceState and
    * draw. Other values mean what setState and advanceState make of them for each type.
    */
   public int state;
   /**
    * World clock value when setState last entered a non-zero state; getAge measures from it, so
    * each new state restarts every age-based timer.
    */
   private int startTick;
   /**
    * Treated by setSpeed as the current length of the vx, vy, vz vector when it rescales that
    * vector.
    */
   public int speed;
   public int vx;
   public int vy;
   public int vz;
   /**
    * Collision box relative to the position: it spans x + offsetX up to x + offsetX + width, and
    * likewise in y with offsetY and height. setup fills all four by type.
    */
   private int offsetX;
   private int offsetY;
   public int width;
   private int height;
   /**
    * Number that draw paints next to the sprite for types 130 to 133.
    */
   public int param;
   public Sprite target;
   AnimationPlayer animator;
   /**
    * Shared by all sprites: the frame that the last type 41 to 44 sprite in state 9 seeked to
    * during update.
    */
   public static Rect cachedFrame;
   private GolfGame world;
   /**
    * Bit set. setup clears it, then sets 2 for types 1 to 3 and 4 for type 206. setState sets or
    * clears bit value 1 by type and state, and for type 206 it reads and clears 8, 16, 32 and 64.
    */
   public int flags;
   /**
    * Animation ids for types 198 and 199, indexed [player][row][sector]; rows 0 to 2 hold six
    * facing sectors, rows 3 and 4 one entry each.
    */
   private static int[][][] angleFrameTable;
   /**
    * Elapsed time gathered toward the next 100-unit path step of types 5000 and 5001.
    */
   private int frameTimer;
   /**
    * Path step of types 5000 and 5001, kept in 0 to 59.
    */
   private int cycleCount;
   /**
    * Animation id chosen by the last setState that reached the loading step; -1 means none, which
    * makes update skip advancing and draw skip painting.
    */
   private int currentFrameId;
   /**
    * Set by setup; it decides the box, the animations and the state rules throughout the class.
    */
   public int type;


   /**
    * Drops target, disposes and drops the animator, and drops world. Afterwards getAge, setState
    * with a non-zero state and advanceState can throw NullPointerException, since they reach world
    * or the animator; draw returns early because the animator is null.
    */
   public final void dispose() {
      this.target = null;
      if(this.animator != null) {
         this.animator.dispose();
         this.animator = null;
      }

      this.world = null;
   }

   /**
    * Returns true only when the two boxes overlap on both axes. The tests are strict, so boxes
    * that just share an edge do not collide.
    */
   public final boolean collides(Sprite other) {
      // Two default boxes (offset -512, width 1024) at x 0 and x 1024 meet at 512, and 512 < 512
      // fails; with the other at x 1000 its box starts at 488, which overlaps if y also does.
      if(other.x + other.offsetX + other.width > this.x + this.offsetX && other.x + other.offsetX < this.x + this.offsetX + this.width && other.y + other.offsetY + other.height > this.y + this.offsetY && other.y + other.offsetY < this.y + this.offsetY + this.height) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Ticks of the world clock since the last non-zero setState; setState(0) does not reset it.
    */
   public final int getAge() {
      return this.world.getClock() - this.startTick;
   }

   /**
    * Creates an inactive sprite: setup does not run, so type and box stay 0, and state 7 keeps
    * update, advanceState and draw idle until setup is called.
    */
   public Sprite(GolfGame world) {
      this.animator = new AnimationPlayer();
      this.world = world;
      this.state = 7;
   }

   /**
    * Creates a sprite and configures it at once through setup.
    */
   public Sprite(GolfGame world, int x, int y, int z, int type) {
      this.animator = new AnimationPlayer();
      this.world = world;
      this.setup(x, y, z, type);
   }

   /**
    * Reinitialises position, type, flags and collision box, then enters the type's initial state.
    * It can be called on an existing sprite; the same animator object is kept, and its contents
    * change only when setState finds an animation id.
    */
   public final void setup(int x, int y, int z, int type) {
      this.type = type;
      this.x = x;
      this.y = y;
      this.z = z;
      this.flags = 0;
      int initialState = 0;
      // Most boxes are centred on the position. Some reach out to one side only: 14 spans y up to
      // y + 5120, 15 spans x - 5120 up to x, 16 spans x up to x + 5120, and 17 spans y - 5120 up
      // to y.
      switch(this.type) {
         case 1:
         case 2:
         case 3:
            this.offsetX = -512;
            this.offsetY = -512;
            this.width = 1024;
            this.height = 1024;
            this.flags |= 2;
            break;
         case 4:
         case 5:
            this.offsetX = -512;
            this.offsetY = -512;
            this.width = 1024;
            this.height = 1024;
            break;
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
            this.offsetX = -512;
            this.offsetY = -512;
            this.width = 1024;
            this.height = 1024;
            break;
         case 12:
         case 13:
            this.offsetX = -1024;
            this.offsetY = -1024;
            this.width = 2048;
            this.height = 2048;
            break;
         case 14:
            this.offsetX = -1024;
            this.offsetY = 0;
            this.width = 2048;
            this.height = 5120;
            break;
         case 15:
            this.offsetX = -5120;
            this.offsetY = -1024;
            this.width = 5120;
            this.height = 2048;
            break;
         case 16:
            this.offsetX = 0;
            this.offsetY = -1024;
            this.width = 5120;
            this.height = 2048;
            break;
         case 17:
            this.offsetX = -1024;
            this.offsetY = -5120;
            this.width = 2048;
            this.height = 5120;
            break;
         case 18:
         case 21:
            this.offsetX = -1024;
            this.offsetY = -5120;
            this.width = 2048;
            this.height = 10240;
            break;
         case 19:
         case 20:
            this.offsetX = -5120;
            this.offsetY = -1024;
            this.width = 10240;
            this.height = 2048;
            break;
         case 22:
         case 26:
         case 27:
         case 30:
         case 31:
         case 34:
         case 35:
         case 36:
            this.offsetX = -1024;
            this.offsetY = -1024;
            this.width = 2048;
            this.height = 2048;
            break;
         case 23:
            this.offsetX = 0;
            this.offsetY = -1024;
            this.width = 5120;
            this.height = 2048;
            break;
         case 24:
         case 28:
         case 32:
         case 37:
            this.offsetX = -512;
            this.offsetY = -1536;
            this.width = 1024;
            this.height = 3072;
            break;
         case 25:
         case 29:
         case 33:
         case 38:
            this.offsetX = -1536;
            this.offsetY = -512;
            this.width = 3072;
            this.height = 1024;
            break;
         case 40:
            this.offsetX = -1024;
            this.offsetY = -5120;
            this.width = 2048;
            this.height = 5120;
            break;
         // Not centred in y: offset -2048 with height 3072 spans y - 2048 to y + 1024.
         case 41:
         case 44:
            this.offsetX = -2048;
            this.offsetY = -2048;
            this.width = 4096;
            this.height = 3072;
            break;
         case 42:
         case 43:
            this.offsetX = -1024;
            this.offsetY = -2048;
            this.width = 3072;
            this.height = 4096;
            break;
         case 123:
            this.offsetX = -8192;
            this.offsetY = -8192;
            this.width = 16384;
            this.height = 16384;
            break;
         // Type 206 falls through into 207, so it gets the same 512 box plus flag bit 4.
         case 206:
            this.flags |= 4;
         case 207:
            this.offsetX = -256;
            this.offsetY = -256;
            this.width = 512;
            this.height = 512;
            break;
         // These types set no box, so they keep whatever offsets and sizes the fields already
         // held. They start in state 4, which advanceState turns into state 7 once the animator
         // reports finished.
         case 211:
         case 213:
         case 214:
         case 215:
            initialState = 4;
            break;
         case 5000:
         case 5001:
            this.offsetX = -1536;
            this.offsetY = -1536;
            this.width = 3072;
            this.height = 3072;
            break;
         default:
            this.offsetX = -512;
            this.offsetY = -512;
            this.width = 1024;
            this.height = 1024;
      }

      // For most types this is state 0, which only stores the number; the first advanceState call
      // then moves the sprite to state 1 and loads its animation.
      this.setState(initialState);
   }

   /**
    * Returns the animation id for types 198 and 199 from angleFrameTable, using type for the
    * player index, animState for the row and angle for the sector; any other type or state gives
    * -1.
    */
   private int lookupFrame(int animState) {
      int player = 0;
      switch(this.type) {
      case 198:
         player = 0;
         break;
      case 199:
         player = 1;
         break;
      default:
         return -1;
      }

      // the angle is split into sectors, each with its own frame
      int sector = 0;
      int degrees;
      // (angle - 128) wraps into 0..1023 and is scaled to 0..359 degrees. For angle 384: 256 * 360
      // >> 10 = 90, which is sector 2; angle 128 gives 0 and sector 0. Sector 5 covers 225 to 314,
      // and anything from 315 up or below 45 stays in sector 0.
      if((degrees = (this.angle - 128 & 1023) * 360 >> 10) >= 45) {
         if(degrees < 90) {
            sector = 1;
         } else if(degrees < 135) {
            sector = 2;
         } else if(degrees < 180) {
            sector = 3;
         } else if(degrees < 225) {
            sector = 4;
         } else if(degrees < 315) {
            sector = 5;
         }
      }

      int row = 0;
      switch(animState) {
      case 1:
         row = 0;
         break;
      case 5:
         row = 1;
         break;
      case 6:
         row = 2;
         break;
      // Rows 3 and 4 hold one entry each, so the sector has to be forced to 0 to stay inside the
      // array.
      case 11:
         row = 3;
         sector = 0;
         break;
      case 12:
         row = 4;
         sector = 0;
         break;
      default:
         return -1;
      }

      return angleFrameTable[player][row][sector];
   }

   /**
    * Returns the animation ids a type can use. A fresh array is built on every call, and types
    * without an animation, or not listed, get {-1}.
    */
   public static int[] resourcesFor(int type) {
      int[] frames = new int[]{-1};
      switch(type) {
      case 1:
         frames = new int[]{196804, 196791};
         break;
      case 2:
         frames = new int[]{262283, 262284};
         break;
      case 3:
         frames = new int[]{262285, 262279};
         break;
      case 4:
         frames[0] = 196759;
         break;
      case 5:
         frames = new int[]{196862, 196863};
         break;
      case 6:
         frames[0] = -1;
         break;
      case 7:
         frames[0] = -1;
         break;
      case 8:
         frames[0] = -1;
         break;
      case 9:
         frames[0] = -1;
         break;
      case 10:
         frames[0] = -1;
         break;
      case 11:
         frames[0] = -1;
         break;
      case 12:
         frames[0] = 262258;
         break;
      case 13:
         frames[0] = 196851;
         break;
      case 14:
         frames = new int[]{196769, 196762};
         break;
      case 15:
         frames = new int[]{196802, 196826};
         break;
      case 16:
         frames = new int[]{196842, 196796};
         break;
      case 17:
         frames = new int[]{196748, 196805};
         break;
      case 18:
         frames = new int[]{196855, 196858};
         break;
      case 19:
         frames = new int[]{196739, 196765};
         break;
      case 20:
         frames = new int[]{196849, 196812};
         break;
      case 21:
         frames = new int[]{196820, 196776};
         break;
      case 22:
         frames = new int[]{262246, 262240};
         break;
      case 23:
         frames = new int[]{196870, 196874};
         break;
      case 24:
         frames = new int[]{262214, 262216};
         break;
      case 25:
         frames = new int[]{262207, 262209};
         break;
      case 26:
         frames = new int[]{262241, 262243};
         break;
      case 27:
         frames = new int[]{262226, 262210};
         break;
      case 28:
         frames = new int[]{262221, 262218};
         break;
      case 29:
         frames = new int[]{262225, 262205};
         break;
      case 30:
         frames = new int[]{262247, 262244};
         break;
      case 31:
         frames = new int[]{262201, 262232};
         break;
      case 32:
         frames = new int[]{262202, 262208};
         break;
      case 33:
         frames = new int[]{262211, 262228};
         break;
      case 34:
         frames = new int[]{196909, 196907, 196908};
         break;
      case 35:
         frames = new int[]{262249, 262245};
         break;
      case 36:
         frames = new int[]{262229, 262224};
         break;
      case 37:
         frames = new int[]{262223, 262203};
         break;
      case 38:
         frames = new int[]{262204, 262198};
         break;
      case 40:
         frames = new int[]{196876, 196877};
         break;
      case 41:
         frames = new int[]{262145, 262145};
         break;
      case 42:
         frames = new int[]{262146, 262146};
         break;
      case 43:
         frames = new int[]{262144, 262144};
         break;
      case 44:
         frames = new int[]{196911, 196911};
         break;
      case 50:
         frames[0] = 262219;
         break;
      case 51:
         frames[0] = 262174;
         break;
      case 52:
         frames[0] = 262172;
         break;
      case 53:
         frames[0] = 262212;
         break;
      case 54:
         frames[0] = -1;
         break;
      case 55:
         frames[0] = 262186;
         break;
      case 56:
         frames[0] = 262167;
         break;
      case 57:
         frames[0] = 262175;
         break;
      case 58:
         frames[0] = 262164;
         break;
      case 59:
         frames[0] = 262159;
         break;
      case 60:
         frames[0] = 262158;
         break;
      case 61:
         frames[0] = 262169;
         break;
      case 62:
         frames[0] = 262181;
         break;
      case 63:
         frames[0] = 262231;
         break;
      case 64:
         frames[0] = 262213;
         break;
      case 65:
         frames[0] = 262161;
         break;
      case 66:
         frames[0] = 262165;
         break;
      case 67:
         frames[0] = 262190;
         break;
      case 68:
         frames[0] = 262196;
         break;
      case 69:
         frames[0] = 262173;
         break;
      case 70:
         frames[0] = 262177;
         break;
      case 71:
         frames[0] = 262171;
         break;
      case 72:
         frames[0] = 262193;
         break;
      case 73:
         frames[0] = 262182;
         break;
      case 74:
         frames[0] = 262195;
         break;
      case 75:
         frames[0] = 262183;
         break;
      case 76:
         frames[0] = 262157;
         break;
      case 77:
         frames[0] = 262185;
         break;
      case 78:
         frames[0] = 262179;
         break;
      case 79:
         frames[0] = 262189;
         break;
      case 80:
         frames[0] = 262254;
         break;
      case 81:
         frames[0] = 262188;
         break;
      case 82:
         frames[0] = 262170;
         break;
      case 83:
         frames[0] = 262184;
         break;
      case 84:
         frames[0] = 262168;
         break;
      case 85:
         frames[0] = 262192;
         break;
      case 86:
         frames[0] = 262176;
         break;
      case 87:
         frames[0] = 262178;
         break;
      case 88:
         frames[0] = 262166;
         break;
      case 89:
         frames[0] = 262160;
         break;
      case 90:
         frames[0] = 262180;
         break;
      case 91:
         frames[0] = 262187;
         break;
      case 92:
         frames[0] = 262230;
         break;
      case 93:
         frames[0] = 262194;
         break;
      case 94:
         frames[0] = 262238;
         break;
      case 95:
         frames[0] = 262235;
         break;
      case 96:
         frames[0] = 262234;
         break;
      case 97:
         frames[0] = 262236;
         break;
      case 98:
         frames[0] = 262191;
         break;
      case 99:
         frames[0] = 262197;
         break;
      case 100:
         frames[0] = -1;
         break;
      case 101:
         frames[0] = 262155;
         break;
      case 102:
         frames[0] = 262156;
         break;
      case 103:
         frames[0] = 262199;
         break;
      case 104:
         frames[0] = 262222;
         break;
      case 105:
         frames[0] = 262217;
         break;
      case 106:
         frames[0] = 262200;
         break;
      case 107:
         frames[0] = 262220;
         break;
      case 108:
         frames[0] = 262215;
         break;
      case 109:
         frames[0] = 262227;
         break;
      case 110:
         frames[0] = 262206;
         break;
      case 111:
         frames[0] = 262263;
         break;
      case 112:
         frames[0] = 262261;
         break;
      case 113:
         frames[0] = 262262;
         break;
      case 114:
         frames[0] = 262264;
         break;
      case 115:
         frames[0] = 262270;
         break;
      case 116:
         frames[0] = 262267;
         break;
      case 117:
         frames[0] = 262268;
         break;
      case 118:
         frames[0] = 262269;
         break;
      case 119:
         frames[0] = 262266;
         break;
      case 120:
         frames[0] = -1;
         break;
      case 121:
         frames[0] = 262276;
         break;
      case 122:
         frames[0] = 262273;
         break;
      case 123:
         frames[0] = 262233;
         break;
      case 124:
         frames[0] = 262295;
         break;
      case 125:
         frames[0] = 262310;
         break;
      case 126:
         frames[0] = 262304;
         break;
      case 127:
         frames[0] = 262317;
         break;
      case 128:
         frames[0] = 262298;
         break;
      case 130:
         frames = new int[]{262239, 196747};
         break;
      case 131:
         frames = new int[]{262248, 196747};
         break;
      case 132:
         frames = new int[]{262242, 196747};
         break;
      case 133:
         frames = new int[]{262259, 196747};
         break;
      // Lists every entry of angleFrameTable in table order: player 0 rows 0 to 4, then player 1.
      case 198:
      case 199:
         frames = new int[]{196770, 196838, 196755, 196780, 196720, 196766, 196734, 196809, 196800, 196721, 196754, 196817, 196775, 196814, 196740, 196798, 196768, 196834, 196786, 196727, 196828, 196779, 196782, 196803, 196760, 196741, 196847, 196716, 196756, 196781, 196808, 196742, 196729, 196724, 196792, 196764, 196719, 196758, 196746, 196810};
         break;
      // Includes 196772, which draw paints at ground level for type 206 in state 1.
      case 206:
         frames = new int[]{196832, 196795, 262324, 262323, 262325, 262322, 196772};
         break;
      case 211:
         frames[0] = -1;
         break;
      case 212:
         frames[0] = -1;
         break;
      case 213:
         frames[0] = -1;
         break;
      case 214:
         frames[0] = -1;
         break;
      case 215:
         frames[0] = -1;
         break;
      case 5000:
         frames[0] = 262255;
         break;
      case 5001:
         frames[0] = 262256;
      }

      return frames;
   }

   /**
    * Enters newState. State 0 only stores the number. Any other state restarts the age clock and
    * picks an animation id from type and newState. When an id is found, that animation is loaded
    * into the animator and restarted, looping unless the case turns looping off.
    */
   final void setState(int newState) {
      if(newState == 0) {
         this.state = 0;
      } else {
         this.startTick = this.world.getClock();
         int frameId = -1;
         // Defaults are to play from the start and to loop; only types 198 and 199 turn
         // playFromStart off.
         boolean playFromStart = true;
         boolean looping = true;
         switch(this.type) {
         case 1:
            this.flags |= 1;
            // In these inner switches case 1 falls into the break of default, so the id set in
            // case 1 is kept; a state that no case lists leaves frameId at -1.
            switch(newState) {
            case 1:
               frameId = 196804;
            default:
               break;
            case 2:
               frameId = 196791;
               looping = false;
               break;
            case 3:
               frameId = 196791;
               looping = false;
            }
            break;
         // Types 2 and 3 loop in state 1 and play once in state 10; advanceState brings them back
         // to 1 when state 10 finishes.
         case 2:
            this.flags |= 1;
            switch(newState) {
            case 1:
               frameId = 262283;
            default:
               break;
            case 10:
               frameId = 262284;
               looping = false;
            }
            break;
         case 3:
            this.flags |= 1;
            switch(newState) {
            case 1:
               frameId = 262285;
            default:
               break;
            case 10:
               frameId = 262279;
               looping = false;
            }
            break;
         case 4:
            this.flags |= 1;
            break;
         case 5:
            this.flags |= 1;
            switch(newState) {
            case 1:
               frameId = 196862;
            default:
               break;
            // Unlike types 1 to 3, state 10 keeps looping here; types 14 to 21 do the same.
            case 10:
               frameId = 196863;
            }
            break;
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
            frameId = -1;
            break;
         case 12:
            switch(newState) {
            case 1:
               frameId = 262258;
               break;
            case 4:
               frameId = 262257;
               looping = false;
            }
            break;
         case 13:
            switch(newState) {
            case 1:
               frameId = 196851;
               break;
            case 4:
               frameId = 196806;
               looping = false;
            }
            break;
         case 14:
            switch(newState) {
            case 1:
               frameId = 196769;
            default:
               break;
            case 10:
               frameId = 196762;
            }
            break;
         case 15:
            switch(newState) {
            case 1:
               frameId = 196802;
            default:
               break;
            case 10:
               frameId = 196826;
            }
            break;
         case 16:
            switch(newState) {
            case 1:
               frameId = 196842;
            default:
               break;
            case 10:
               frameId = 196796;
            }
            break;
         case 17:
            switch(newState) {
            case 1:
               frameId = 196748;
            default:
               break;
            case 10:
               frameId = 196805;
            }
            break;
         case 18:
            switch(newState) {
            case 1:
               frameId = 196855;
            default:
               break;
            case 10:
               frameId = 196858;
            }
            break;
         case 19:
            switch(newState) {
            case 1:
               frameId = 196739;
            default:
               break;
            case 10:
               frameId = 196765;
            }
            break;
         case 20:
            switch(newState) {
            case 1:
               frameId = 196849;
            default:
               break;
            case 10:
               frameId = 196812;
            }
            break;
         case 21:
            switch(newState) {
            case 1:
               frameId = 196820;
            default:
               break;
            case 10:
               frameId = 196776;
            }
            break;
         // Types 22, 26, 30 and 35 set flag bit 1 in state 1 and clear it in state 10; types 24,
         // 25, 28, 29, 32, 33, 37 and 38 do the opposite. &= -2 clears only bit value 1.
         case 22:
            switch(newState) {
            case 1:
               this.flags |= 1;
               frameId = 262246;
               break;
            case 10:
               this.flags &= -2;
               frameId = 262240;
               looping = false;
            }
            break;
         case 23:
            switch(newState) {
            case 1:
            case 8:
               frameId = 196870;
               break;
            case 10:
               frameId = 196874;
               looping = false;
            }
            break;
         case 24:
            switch(newState) {
            case 1:
               this.flags &= -2;
               frameId = 262214;
               break;
            case 10:
               this.flags |= 1;
               frameId = 262216;
               looping = false;
            }
            break;
         case 25:
            switch(newState) {
            case 1:
               this.flags &= -2;
               frameId = 262207;
               break;
            case 10:
               this.flags |= 1;
               frameId = 262209;
               looping = false;
            }
            break;
         case 26:
            switch(newState) {
            case 1:
               this.flags |= 1;
               frameId = 262241;
               break;
            case 10:
               this.flags &= -2;
               frameId = 262243;
               looping = false;
            }
            break;
         case 27:
            this.flags |= 1;
            switch(newState) {
            case 1:
               frameId = 262226;
            default:
               break;
            case 10:
               frameId = 262210;
               looping = false;
            }
            break;
         case 28:
            switch(newState) {
            case 1:
               this.flags &= -2;
               frameId = 262221;
               break;
            case 10:
               this.flags |= 1;
               frameId = 262218;
               looping = false;
            }
            break;
         case 29:
            switch(newState) {
            case 1:
               this.flags &= -2;
               frameId = 262225;
               break;
            case 10:
               this.flags |= 1;
               frameId = 262205;
               looping = false;
            }
            break;
         case 30:
            switch(newState) {
            case 1:
               this.flags |= 1;
               frameId = 262247;
               break;
            case 10:
               this.flags &= -2;
               frameId = 262244;
               looping = false;
            }
            break;
         case 31:
            this.flags |= 1;
            switch(newState) {
            case 1:
               frameId = 262201;
            default:
               break;
            case 10:
               frameId = 262232;
               looping = false;
            }
            break;
         case 32:
            switch(newState) {
            case 1:
               this.flags &= -2;
               frameId = 262202;
               break;
            case 10:
               this.flags |= 1;
               frameId = 262208;
               looping = false;
            }
            break;
         case 33:
            switch(newState) {
            case 1:
               this.flags &= -2;
               frameId = 262211;
               break;
            case 10:
               this.flags |= 1;
               frameId = 262228;
               looping = false;
            }
            break;
         // States 1 and 8 share a looping animation; 10 and 12 play once, and advanceState returns
         // both to 1 when they finish.
         case 34:
            switch(newState) {
            case 1:
            case 8:
               this.flags |= 1;
               frameId = 196909;
            default:
               break;
            case 10:
               this.flags &= -2;
               frameId = 196907;
               looping = false;
               break;
            case 12:
               this.flags &= -2;
               frameId = 196908;
               looping = false;
            }
            break;
         case 35:
            switch(newState) {
            case 1:
               this.flags |= 1;
               frameId = 262249;
               break;
            case 10:
               this.flags &= -2;
               frameId = 262245;
               looping = false;
            }
            break;
         case 36:
            this.flags |= 1;
            switch(newState) {
            case 1:
               frameId = 262229;
            default:
               break;
            case 10:
               frameId = 262224;
               looping = false;
            }
            break;
         case 37:
            switch(newState) {
            case 1:
               this.flags &= -2;
               frameId = 262223;
               break;
            case 10:
               this.flags |= 1;
               frameId = 262203;
               looping = false;
            }
            break;
         case 38:
            switch(newState) {
            case 1:
               this.flags &= -2;
               frameId = 262204;
               break;
            case 10:
               this.flags |= 1;
               frameId = 262198;
               looping = false;
            }
            break;
         case 40:
            switch(newState) {
            case 1:
            case 8:
               frameId = 196876;
               break;
            case 10:
               frameId = 196877;
               looping = false;
            }
            break;
         // Types 41 to 44 use one id for states 1, 9 and 10, all looping; update then drives the
         // frame itself for each state.
         case 41:
            switch(newState) {
            case 1:
               frameId = 262145;
            default:
               break;
            case 9:
            case 10:
               frameId = 262145;
            }
            break;
         case 42:
            switch(newState) {
            case 1:
               frameId = 262146;
            default:
               break;
            case 9:
            case 10:
               frameId = 262146;
            }
            break;
         case 43:
            switch(newState) {
            case 1:
               frameId = 262144;
            default:
               break;
            case 9:
            case 10:
               frameId = 262144;
            }
            break;
         case 44:
            switch(newState) {
            case 1:
               frameId = 196911;
            default:
               break;
            case 9:
            case 10:
               frameId = 196911;
            }
            break;
         // From here on, most types have one looping animation that every non-zero state uses.
         case 50:
            frameId = 262219;
            break;
         case 51:
            frameId = 262174;
            break;
         case 52:
            frameId = 262172;
            break;
         case 53:
            frameId = 262212;
            break;
         case 54:
            frameId = -1;
            break;
         case 55:
            frameId = 262186;
            break;
         case 56:
            frameId = 262167;
            break;
         case 57:
            frameId = 262175;
            break;
         case 58:
            frameId = 262164;
            break;
         case 59:
            frameId = 262159;
            break;
         case 60:
            frameId = 262158;
            break;
         case 61:
            frameId = 262169;
            break;
         case 62:
            frameId = 262181;
            break;
         case 63:
            frameId = 262231;
            break;
         case 64:
            frameId = 262213;
            break;
         case 65:
            frameId = 262161;
            break;
         case 66:
            frameId = 262165;
            break;
         case 67:
            frameId = 262190;
            break;
         case 68:
            frameId = 262196;
            break;
         case 69:
            frameId = 262173;
            break;
         case 70:
            frameId = 262177;
            break;
         case 71:
            frameId = 262171;
            break;
         case 72:
            frameId = 262193;
            break;
         case 73:
            frameId = 262182;
            break;
         case 74:
            frameId = 262195;
            break;
         case 75:
            frameId = 262183;
            break;
         case 76:
            frameId = 262157;
            break;
         case 77:
            frameId = 262185;
            break;
         case 78:
            frameId = 262179;
            break;
         case 79:
            frameId = 262189;
            break;
         case 80:
            frameId = 262254;
            break;
         case 81:
            frameId = 262188;
            break;
         case 82:
            frameId = 262170;
            break;
         case 83:
            frameId = 262184;
            break;
         case 84:
            frameId = 262168;
            break;
         case 85:
            frameId = 262192;
            break;
         case 86:
            frameId = 262176;
            break;
         case 87:
            frameId = 262178;
            break;
         case 88:
            frameId = 262166;
            break;
         case 89:
            frameId = 262160;
            break;
         case 90:
            frameId = 262180;
            break;
         case 91:
            frameId = 262187;
            break;
         case 92:
            frameId = 262230;
            break;
         case 93:
            frameId = 262194;
            break;
         case 94:
            frameId = 262238;
            break;
         case 95:
            frameId = 262235;
            break;
         case 96:
            frameId = 262234;
            break;
         case 97:
            frameId = 262236;
            break;
         case 98:
            frameId = 262191;
            break;
         case 99:
            frameId = 262197;
            break;
         case 100:
            frameId = -1;
            break;
         case 101:
            frameId = 262155;
            break;
         case 102:
            frameId = 262156;
            break;
         case 103:
            frameId = 262199;
            break;
         case 104:
            frameId = 262222;
            break;
         case 105:
            frameId = 262217;
            break;
         case 106:
            frameId = 262200;
            break;
         case 107:
            frameId = 262220;
            break;
         case 108:
            frameId = 262215;
            break;
         case 109:
            frameId = 262227;
            break;
         case 110:
            frameId = 262206;
            break;
         case 111:
            frameId = 262263;
            break;
         case 112:
            frameId = 262261;
            break;
         case 113:
            frameId = 262262;
            break;
         case 114:
            frameId = 262264;
            break;
         case 115:
            frameId = 262270;
            break;
         case 116:
            frameId = 262267;
            break;
         case 117:
            frameId = 262268;
            break;
         case 118:
            frameId = 262269;
            break;
         case 119:
            frameId = 262266;
            break;
         case 120:
            frameId = -1;
            break;
         case 121:
            frameId = 262276;
            break;
         case 122:
            frameId = 262273;
            break;
         // Type 123 also sets flag bit 1 each time it enters a state.
         case 123:
            this.flags |= 1;
            frameId = 262233;
            break;
         case 124:
            frameId = 262295;
            break;
         case 125:
            frameId = 262310;
            break;
         case 126:
            frameId = 262304;
            break;
         case 127:
            frameId = 262317;
            break;
         case 128:
            frameId = 262298;
            break;
         case 130:
            frameId = 262239;
            break;
         case 131:
            frameId = 262248;
            break;
         case 132:
            frameId = 262242;
            break;
         case 133:
            frameId = 262259;
            break;
         // States 1, 5, 6, 11 and 12 take their id from lookupFrame; 5, 6, 11 and 12 play once and
         // pass false for playFromStart.
         case 198:
         case 199:
            switch(newState) {
            case 1:
               frameId = this.lookupFrame(newState);
               break;
            case 5:
            case 6:
            case 11:
            case 12:
               // Entering state 5 also asks Resources for the state 6 animation at the current
               // angle. The result is not used here; advanceState enters state 6 when state 5
               // finishes.
               if(newState == 5) {
                  Resources.getInstance().getAnimation(this.lookupFrame(6));
               }

               frameId = this.lookupFrame(newState);
               looping = false;
               playFromStart = false;
               break;
            // State 13 returns before the animator or currentFrameId change, so the last animation
            // stays in place; startTick has already been reset above.
            case 13:
               this.state = newState;
               return;
            }
            break;
         case 206:
            switch(newState) {
            // Uses the first of flag bits 8, 16, 32 and 64 that is set, in that order, and clears
            // just that bit with XOR, leaving the others for later entries into state 4. With
            // flags 84 (4 + 16 + 64) it picks 262323 and leaves 68; with none set it plays 196795.
            // Each entry also prints the flags to standard output.
            case 4:
               System.out.println(new StringBuffer().append("mFlags: ").append(this.flags).toString());
               if((this.flags & 8) != 0) {
                  frameId = 262324;
                  this.flags ^= 8;
               } else if((this.flags & 16) != 0) {
                  frameId = 262323;
                  this.flags ^= 16;
               } else if((this.flags & 32) != 0) {
                  frameId = 262325;
                  this.flags ^= 32;
               } else if((this.flags & 64) != 0) {
                  frameId = 262322;
                  this.flags ^= 64;
               } else {
                  frameId = 196795;
               }
               looping = false;
               break;
            default:
               frameId = 196832;
            }
            break;
         // These types have no animation, so currentFrameId becomes -1 and draw paints nothing for
         // them.
         case 211:
            frameId = -1;
            break;
         case 213:
            frameId = -1;
            break;
         case 214:
            frameId = -1;
            break;
         case 215:
            frameId = -1;
            break;
         case 5000:
            frameId = 262255;
            break;
         case 5001:
            frameId = 262256;
            break;
         default:
            break;
         }

         // An id of 0 is handled the same as no animation.
         if(frameId == 0) {
            frameId = -1;
         }

         // Stored even when it is -1, so update and draw stop using the animator's earlier
         // contents after a state without an animation.
         this.currentFrameId = frameId;
         if(frameId != -1) {
            // Loads the animation into this sprite's animator through copyTo, then selects set 0
            // and restarts it.
            Resources.getInstance().getAnimation(frameId).copyTo(this.animator);
            int playMode = 1;
            if(looping) {
               playMode = -1;
            }

            // -1 is passed for looping animations and 1 for one-shot ones.
            this.animator.setSet(0, playMode, playFromStart);
            this.animator.restart(0);
         }

         this.state = newState;
      }
   }

   /**
    * Moves time forward by elapsed. Most types just advance the animator while they have an
    * animation, and types 5000 and 5001 tie their animation to age and step along a path. Any
    * exception is swallowed, including a modulo by an animation duration of 0.
    */
   final void update(int elapsed) {
      try {
         if(this.state == 7) {
            return;
         }

         if(this.type != 41 && this.type != 42 && this.type != 43 && this.type != 44) {
            if(this.type != 5000 && this.type != 5001) {
               if(this.animator != null && this.currentFrameId != -1) {
                  this.animator.advance(elapsed);
               }
            } else {
               // Seeking to age modulo duration restarts the loop at each state change: age 1250
               // with duration 500 seeks to 250.
               this.animator.seekTo(this.getAge() % this.animator.getDuration());
               this.frameTimer += elapsed;
               // Steps at most once per call and keeps the remainder. A timer of 95 plus elapsed
               // 30 makes one step and keeps 25; elapsed 250 from 0 also makes only one step and
               // keeps 50.
               if(this.frameTimer >= 100) {
                  // getTile row 0 gives the origin and rows 1 to 60 the offsets, as cycleCount + 1
                  // runs from 1 to 60.
                  int originX = GolfGame.getTile(0, 0);
                  int originY = GolfGame.getTile(0, 1);
                  ++this.cycleCount;
                  this.cycleCount %= 60;
                  this.frameTimer %= 100;
                  // Type 5000 adds the offset to the origin and returns; type 5001 subtracts it,
                  // so it moves mirrored through the origin.
                  if(this.type == 5000) {
                     this.x = originX + GolfGame.getTile(this.cycleCount + 1, 0);
                     this.y = originY + GolfGame.getTile(this.cycleCount + 1, 1);
                     return;
                  }

                  this.x = originX - GolfGame.getTile(this.cycleCount + 1, 0);
                  this.y = originY - GolfGame.getTile(this.cycleCount + 1, 1);
               }
            }
         } else {
            // Types 41 to 44 hold the first frame while idle, play by age in state 9 and play on
            // in state 10. They publish their current frame through the shared static
            // cachedFrame, so the last such sprite updated wins.
            if(this.state == 1) {
               // State 1 pins the first frame on every call and leaves cachedFrame unchanged.
               this.animator.seekTo(0);
               return;
            }

            if(this.state == 9) {
               this.animator.seekTo(this.getAge() % this.animator.getDuration());
               cachedFrame = this.animator.getFrame(this.animator.getSetIndex());
               return;
            }

            // State 10 advances normally; advanceState ends it after one full pass.
            if(this.state == 10) {
               this.animator.advance(elapsed);
               return;
            }
         }

      } catch (Exception e) {
         // animation errors are ignored for this frame
      }
   }

   /**
    * Applies the state changes that depend on time or on a finished animation. A sprite in state 0
    * is first started at 1, and a finished state 4 ends in state 7; then the rules for each type
    * apply. Several branches return right after a change, so no second rule runs in the same call.
    */
   final void advanceState() {
      if(this.state == 7) {
         return;
      }

      // There is no return here, so the rest of this call already sees state 1.
      if(this.state == 0) {
         this.setState(1);
      }

      // A one-shot state 4 ends by making the sprite inactive, after which every method that
      // checks for state 7 skips it.
      if(this.state == 4 && this.animator.isFinished()) {
         this.setState(7);
         return;
      }

      switch(this.type) {
      case 23:
      case 40:
         // After 200 ticks in state 8 these types go to state 10. The missing break then falls
         // into the next group, so they also return to 1 when the state 10 animation finishes.
         if(this.state == 8 && this.getAge() > 200) {
            this.setState(10);
         }
      case 2:
      case 3:
      case 22:
      case 26:
      case 27:
      case 30:
      case 31:
      case 35:
      case 36:
         if(this.state == 10 && this.animator.isFinished()) {
            this.setState(1);
         }
         break;
      case 34:
         // Type 34 waits 500 ticks in state 8, then plays its state 12 animation; it returns to 1
         // when either state 12 or state 10 finishes.
         if(this.state == 8 && this.getAge() > 500) {
            this.setState(12);
            return;
         }

         if((this.state == 12 || this.state == 10) && this.animator.isFinished()) {
            this.setState(1);
            return;
         }
         break;
      case 41:
      case 42:
      case 43:
      case 44:
         // The frame index returning to 0, once the state has lasted the animation's length,
         // marks one full pass of state 10.
         if(this.state == 10 && this.animator.getFrameIndex() == 0 && this.getAge() >= this.animator.getDuration()) {
            this.setState(1);
            return;
         }
         break;
      case 198:
      case 199:
         switch(this.state) {
         // In state 1 the facing animation is copied from Resources again on every call, so a
         // change of angle shows at once; setSet and restart are not called here.
         case 1: {
            int frameId = this.lookupFrame(this.state);
            Resources.getInstance().getAnimation(frameId).copyTo(this.animator);
            break;
         }
         // A finished one-shot state 5 hands over to state 6.
         case 5:
            if(this.animator.isFinished()) {
               this.setState(6);
               return;
            }
            break;
         // advanceState never leaves state 6 for these types.
         case 6:
            return;
         // States 11 and 12 end in state 13, which keeps the last animation shown.
         case 11:
         case 12:
            if(this.animator.isFinished()) {
               this.setState(13);
               return;
            }
            break;
         default:
            break;
         }
         // Types 198 and 199 always return here.
         return;
      case 212:
         // Type 212 ends after 2000 ticks in any state.
         if(this.getAge() > 2000) {
            this.setState(7);
            return;
         }

         // Adds 170 to z on every call for 2000 ticks, then the object disappears. Because
         // z is used as the screen height, the object drifts on screen.
         this.z += 170;
         return;
      default:
         break;
      }
   }

   /**
    * Paints the current animation frame at the projected screen position. It skips inactive
    * sprites, sprites without an animator and sprites whose current id is -1.
    */
   final void draw(Graphics g) {
      if(this.state == 7) {
         return;
      }

      if(this.animator == null) {
         return;
      }

      if(this.currentFrameId == -1) {
         return;
      }

      int screenX = GolfGame.toScreenX(this.x, this.y);
      // z is passed as the height argument, so it lifts the sprite on screen.
      int screenY = GolfGame.toScreenY(this.x, this.y, this.z);
      // Type 206 also projects the ground height under its position; shadowX equals screenX, since
      // both come from the same call. The ground-level image is painted only in state 1, and the
      // sprite itself only when isVisible accepts its point raised by a third of tileScale.
      if(this.type == 206) {
         int ground = GolfGame.groundHeight(this.x, this.y);
         int shadowX = GolfGame.toScreenX(this.x, this.y);
         int shadowY = GolfGame.toScreenY(this.x, this.y, ground);
         if(this.state == 1) {
            if(this.world.isVisible(shadowX, shadowY - GolfGame.tileScale / 3, this.x, this.y)) {
               Resources.getInstance().getAnimation(196772).paintAt(g, shadowX, shadowY);
            }
         }

         if(!this.world.isVisible(screenX, screenY - GolfGame.tileScale / 3, this.x, this.y)) {
            return;
         }
      }

      this.animator.paintAt(g, screenX, screenY);
      // Types 130 to 133 also draw the number held in param. It is anchored at the first rectangle
      // of the first frame in the current set.
      if(this.type == 130 || this.type == 131 || this.type == 132 || this.type == 133) {
         FrameSet frameSet = this.animator.getCurrentSet();
         Frame frame = frameSet.getFrame(0);
         Rect anchor = frame.findFrame(0);
         int anchorX = anchor.x;
         int anchorY = anchor.y;
         // The number is drawn with resource 196747, which resourcesFor also lists for these
         // types.
         this.world.drawNumber(g, 196747, this.param, screenX + anchorX, screenY + anchorY);
      }

   }

   /**
    * Same projection as draw, without the visibility test that type 206 applies there.
    */
   public final int getScreenX() {
      return GolfGame.toScreenX(this.x, this.y);
   }

   public final int getScreenY() {
      return GolfGame.toScreenY(this.x, this.y, this.z);
   }

   /**
    * A current speed of 0 ignores the call, which avoids a division by zero. The ratio is in 16.16
    * fixed point. For example, going from 100 to 200 gives a ratio of 131072, which turns a vx of
    * 50 into 100. The product of ratio and velocity must fit in 32 bits.
    */
   public final void setSpeed(int newSpeed) {
      if(this.speed != 0) {
         int ratio;
         // newSpeed << 16 overflows above 32767. The final >> 16 rounds toward negative infinity,
         // so halving a vx of -1 (ratio 32768) keeps -1 rather than giving 0.
         int newDx = (ratio = (newSpeed << 16) / this.speed) * this.vx >> 16;
         int newDy = ratio * this.vy >> 16;
         int newDz = ratio * this.vz >> 16;
         this.speed = newSpeed;
         this.vx = newDx;
         this.vy = newDy;
         this.vz = newDz;
      }

   }

   /**
    * Builds 60 points. Point 0 is the current position; points 1 to 59 lie on a circle around 0, 0
    * built from FixedMath cos and sin, and they are not offset by x and y.
    */
   public final int[][] getPath() {
      int[][] path = new int[60][2];
      path[0][0] = this.x;
      path[0][1] = this.y;

      for(int i = 1; i < 60; ++i) {
         // (i - 1) * 1024 / 60 in integer steps: i = 2 gives 17 and i = 60 gives 1006, so the
         // angle argument never reaches 1024.
         int step = (i - 1 << 10) / 60;
         int pointX = FixedMath.mulFixed(5120, FixedMath.cos(step)) << 2;
         int pointY = FixedMath.mulFixed(5120, FixedMath.sin(step)) << 2;
         path[i][0] = pointX;
         path[i][1] = pointY;
      }

      return path;
   }

   static {
      angleFrameTable = new int[][][]{{{196770, 196838, 196755, 196780, 196720, 196766}, {196734, 196809, 196800, 196721, 196754, 196817}, {196775, 196814, 196740, 196798, 196768, 196834}, {196786}, {196727}}, {{196828, 196779, 196782, 196803, 196760, 196741}, {196847, 196716, 196756, 196781, 196808, 196742}, {196729, 196724, 196792, 196764, 196719, 196758}, {196746}, {196810}}};
   }

}
