package unnamed;

/**
 * The player: flies with the direction keys and, on fire, hops onto the marked flower to pick
 * it. Positions are world units; a screen pixel is 2048 of x and 4096 of y.
 */
public final class Player {
   private static final int SPRITE = 7;
   private static final int SHADOW_SPRITE = 10;
   private static final int ACCELERATION = 1200;
   private static final int MAX_SPEED = 10240;
   private static final int FLY_HEIGHT = 10;
   private static final int HOP_HEIGHT = 16;
   private static final int HOP_TICKS = 10;
   private static final int BOUNCE_PIXELS = 40;
   public int x;
   public int y;
   public int drawX;
   public int drawY;
   public final Point velocity = new Point(0, 0);
   public boolean bouncing;
   public int bounceX;
   public int bounceY;
   public int targetFlower;
   public int score;
   public final int[] bounds = new int[4];
   private int keys;
   private int startX;
   private int startY;
   private int hopTick;
   private boolean picking;
   private int frame;

   public final void reset() {
      score = 0;
      bouncing = false;
      picking = false;
      targetFlower = 0;
      velocity.set(0, 0);
   }

   // the middle of the level
   public final void resetPosition() {
      // + binds tighter than >>, so this is the midpoint of the bounds.
      x = drawX = FlowerGame.worldBounds[0] + FlowerGame.worldBounds[2] >> 1;
      y = drawY = FlowerGame.worldBounds[1] + FlowerGame.worldBounds[3] >> 1;
      updateAnimation();
   }

   public final void setKeys(int held) {
      keys = held;
   }

   // y speeds are doubled so both directions cross the screen alike
   public final void move(int dx, int dy) {
      // Speed caps at 10240 in x and 20480 in y, 5 pixels a tick each way.
      velocity.x = Platform.clamp(velocity.x + dx * ACCELERATION, -MAX_SPEED, MAX_SPEED);
      velocity.y = Platform.clamp(velocity.y + dy * ACCELERATION * 2, -MAX_SPEED * 2, MAX_SPEED * 2);
   }

   public final void updateMovement() {
      if(bouncing) {
         hopTick++;
         // Straight line from start to target: at hopTick 5 of 10 the player is halfway.
         x = startX + (bounceX - startX) * hopTick / HOP_TICKS;
         y = startY + (bounceY - startY) * hopTick / HOP_TICKS;
      } else {
         x += velocity.x;
         y += velocity.y;
         // Integer division brings small speeds to 0: 1 × 7 / 8 is 0.
         velocity.set(velocity.x * 7 / 8, velocity.y * 7 / 8);
      }

      x = Platform.clamp(x, FlowerGame.worldBounds[0], FlowerGame.worldBounds[2]);
      y = Platform.clamp(y, FlowerGame.worldBounds[1], FlowerGame.worldBounds[3]);
      // a bounce away from an obstacle is not stopped by it again
      if(!bouncing || picking) {
         FlowerGame.checkObstacleCollision(this);
      }
   }

   /**
    * A hop lands after HOP_TICKS; one aimed at a flower picks it if it is still where it was.
    */
   public final void updateState() {
      if(bouncing) {
         if(hopTick >= HOP_TICKS) {
            bouncing = false;
            // A flower that moved during the hop is not picked.
            if(picking && FlowerGame.getFlowerWorldX(targetFlower) == bounceX && FlowerGame.getFlowerWorldY(targetFlower) == bounceY) {
               FlowerGame.pickFlower(targetFlower, this);
            }

            picking = false;
         }
      } else if((keys & Screen.KEY_FIRE) != 0) {
         int flower = FlowerGame.findClosestVisibleFlower(x, y);
         if(flower != -1) {
            // startBounce clears picking, so it must come before picking is set.
            startBounce();
            picking = true;
            targetFlower = flower;
            bounceX = FlowerGame.getFlowerWorldX(flower);
            bounceY = FlowerGame.getFlowerWorldY(flower);
         }
      }
   }

   public final void updateAnimation() {
      // Drawing follows halfway each tick: 1000 units behind becomes 500, then 250.
      drawX += x - drawX >> 1;
      drawY += y - drawY >> 1;
      frame = (frame + 1) % Screen.getFrameCount(SPRITE);
      int width = Screen.getSpriteWidth(SPRITE);
      int height = Screen.getSpriteHeight(SPRITE);
      // The bounds box hangs up from the sprite's bottom centre.
      Resources.setRect(bounds, getScreenX() - (width >> 1), getScreenY() - height, width, height);
   }

   public final void startBounce() {
      bouncing = true;
      picking = false;
      hopTick = 0;
      startX = x;
      startY = y;
      velocity.set(0, 0);
   }

   /**
    * Hops BOUNCE_PIXELS screen pixels along push (screen pixels), straight down when push is 0.
    */
   public final void bounceOff(Point push) {
      // Only sets the hop's target; the caller starts the hop. push is changed when it is 0.
      int length = Platform.max(Math.abs(push.x), Math.abs(push.y));
      if(length == 0) {
         push.set(0, 1);
         length = 1;
      }

      // push is scaled so its larger part gives 40 pixels: (3, 1) gives 40 and 13 pixels, then <<
      // 11 and << 12 make world units.
      bounceX = Platform.clamp(x + (push.x * BOUNCE_PIXELS / length << 11), FlowerGame.worldBounds[0], FlowerGame.worldBounds[2]);
      bounceY = Platform.clamp(y + (push.y * BOUNCE_PIXELS / length << 12), FlowerGame.worldBounds[1], FlowerGame.worldBounds[3]);
   }

   private int getHopHeight() {
      // A parabola over the hop: 10 pixels at both ends, 10 + 16 = 26 at hopTick 5.
      return bouncing ? FLY_HEIGHT + 4 * HOP_HEIGHT * hopTick * (HOP_TICKS - hopTick) / (HOP_TICKS * HOP_TICKS) : FLY_HEIGHT;
   }

   // ground plus flying height, pixels << 10
   public final int getHeight() {
      // Ground and hop height are added before the shift.
      return FlowerGame.getGroundHeight(x, y) + getHopHeight() << 10;
   }

   public final int getDrawHeight() {
      return FlowerGame.getGroundHeight(drawX, drawY) + getHopHeight() << 10;
   }

   private int getScreenX() {
      return drawX >> 11;
   }

   private int getScreenY() {
      // Screen y is half of (drawY >> 11 minus height), so each height pixel lifts the sprite half
      // a pixel: 200 and 26 give 87.
      return (drawY >> 11) - (getDrawHeight() >> 10) >> 1;
   }

   public final void draw() {
      Screen.drawSprite(SPRITE, getScreenX(), getScreenY(), frame);
   }

   public final void drawShadow() {
      // The shadow uses no hop height.
      Screen.drawSprite(SHADOW_SPRITE, FlowerGame.toScreenX(drawX), FlowerGame.toScreenY(drawX, drawY), 0);
   }
}
