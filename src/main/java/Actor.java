/*
 * Holds one battle actor's stats, position, box and sprite. setKind fills the stats: kinds 0-2
 * copy stats from PartyData plus equipment sums, kinds 3-8 build an enemy whose stats grow from a
 * level that rollLevel picks from Game.stage and Game.storyStep, and kinds 9-11 mark the actor not
 * alive. On each frame, update advances the sprite and a wrapping tick counter, and draw paints
 * the sprite offset by a caller origin. The two effect methods step a shared frame counter to move
 * a blood mark or a number along a fixed path.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor {
  /**
   * State codes 0-9; STATE_COUNT is one past the last state, 10.
   */
  public static int STATE_IDLE = 0;
  public static int STATE_ATTACK = 1;
  public static int STATE_HURT = 2;
  public static int STATE_SKILL = 3;
  public static int STATE_MOVE = 4;
  public static int STATE_DEAD = 5;
  public static int STATE_STUN = 6;
  public static int STATE_CAST = 7;
  public static int STATE_FLEE = 8;
  public static int STATE_SPAWN = 9;
  public static int STATE_COUNT = 10;
  public static int DIR_DOWN = 0;
  public static int DIR_LEFT = 1;
  public static int DIR_RIGHT = 2;
  public static int DIR_UP = 3;
  public static int DIR_NONE = 4;
  public static int DIR_ALL = 5;
  public boolean dirty = false;
  public int animState;
  public int dir;
  public int posX;
  public int posY;
  public int width;
  public int height;
  public int priority;
  /**
   * Counts update calls while alive and wraps to 0 after 500; the constructor and setAnimation
   * also reset it to 0.
   */
  public int tickCounter;
  public int maxHp;
  public int hp;
  public int maxMp;
  public int mp;
  public int level;
  public int baseAttack;
  /**
   * setKind resets this to 0; drawDamageText shows its negation as the number, so 35 is drawn as
   * -35.
   */
  public int shakeOffset = 0;
  public int expValue;
  public int silverValue;
  public int potentialValue;
  public int attack;
  public int defense;
  public int hitRate;
  public int dodgeRate;
  public int critRate;
  public int counterRate;
  public int comboRate;
  public int kind;
  public static final byte ANIM_0 = 0;
  public static final byte ANIM_1 = 1;
  public static final byte ANIM_2 = 2;
  public static final byte ANIM_3 = 3;
  public static final byte ANIM_4 = 4;
  public static final byte ANIM_5 = 5;
  public static final byte ANIM_6 = 6;
  public static final byte ANIM_7 = 7;
  public static final byte ANIM_8 = 8;
  public static final byte ANIM_9 = 9;
  public static final byte ANIM_10 = 10;
  public static final byte ANIM_11 = 11;
  public String name;
  public boolean alive = false;
  public Animation sprite = null;
  /**
   * update and draw test for this kind and skip the sprite. setKind has no case for it, so its
   * default branch leaves the stats as they were.
   */
  public static final byte NO_KIND = 111;
  public boolean boss;
  public boolean effectActive = false;
  public int effectType;
  public boolean hitEffect = false;
  public boolean selected = false;
  // Battle state that FightScreen keeps per role: the step of its action, its slot index, and
  // whether its action has started this turn.
  public int effectFrame;
  public int slotIndex;
  public boolean actionStarted;
  
  /**
   * Flags and counter for the damage number and the blood mark; each draw method clears its own
   * flag once flashFrame passes 8. flashFrame is shared, so calling both draw methods in one frame
   * while both flags are set advances it twice.
   */
  boolean showDamage = false;
  int damageValue = 0;
  int flashFrame = 0;  
  boolean flashActive = false;

  /**
   * Builds a new Animation from the given one, set to action ANIM_0 and frame 0, then runs
   * setKind. A kind outside 0-8 leaves alive at its default false, so such an actor is neither
   * updated nor drawn.
   */
  public Actor(final int kind, final Animation animation) {
    this.animState = 0;
    this.sprite = null;
    this.sprite = new Animation(animation);
    this.sprite.setPosition(0, 0);
    this.sprite.setAction(Actor.ANIM_0);
    this.sprite.setFrame(0);
    this.setKind(kind);
    this.setPosition(0, 0);
    this.tickCounter = 0;
   
  }
  
  // Sum of n, n-1, ... down to 2; 0 for n <= 0.
  public static int sumTo(int n) {
      if (n <= 0) return 0;
      int sum = 0;
      int i = n;
      // The loop stops at i == 1, so 1 is never added: sumTo(4) = 4+3+2 = 9 and sumTo(1) = 0.
      while (i > 1) {
          sum += i;
          i--;
      }
      return sum;
  }
  
 
  /**
   * Reloads the stats for the given kind. Fields that a case doesn't assign keep their previous
   * values: kinds 0-2 leave expValue, silverValue and potentialValue alone, kinds 3-8 leave boss
   * and baseAttack alone, and kinds 9-11 only set alive to false.
   */
  public void setKind(final int kind) {
    this.dirty = false;
    this.kind = kind;    
    this.flashing = false;
    // Per-member equipment totals: sumA is the attack bonus, sumB the defense bonus and sumC
    // the hp bonus. These arrays have room for three members, so PartyData.equipment must have at
    // most 3 rows or the loop throws.
    int sumA[] = new int[3];
    int sumB[] = new int[3];
    int sumC[] = new int[3];
    // Row i of PartyData.equipment feeds only column i, so equipment in row 1 counts only toward
    // kind 1.
    for (int i = 0; i < PartyData.equipment.length; i++)
    {
      for (int j = 0; j < PartyData.equipment[i].length; j++)
      {
        sumA[i] += PartyData.equipment[i][j].attack;
        sumB[i] += PartyData.equipment[i][j].defense;
        sumC[i] += PartyData.equipment[i][j].hpBonus;
      }
    }
    shakeOffset = 0;
    switch (kind) {
        case 0: 
            this.name = "秦良玉";
            this.alive = true;
            this.level = PartyData.levels[0];    
            this.baseAttack = PartyData.baseAttacks[0];
            this.hp = PartyData.hps[0] + sumC[0];
            this.maxHp = PartyData.maxHps[0];
            this.maxMp = PartyData.maxMps[0];
            this.mp = PartyData.mps[0];
            this.attack = PartyData.attacks[0] + sumA[0];
            this.defense = PartyData.defenses[0] + sumB[0];
            this.hitRate = PartyData.hitRates[0];
             this.dodgeRate = PartyData.dodgeRates[0];
            // Kinds 0-2 take stats from PartyData at the same index, with equipment sums added
            // only to hp, attack and defense; every other stat comes from PartyData alone.
            this.critRate = PartyData.critRates[0];
            this.counterRate = PartyData.counterRates[0];
            this.comboRate = PartyData.comboRates[0];
          
            this.width = 12;
            this.height = 12;
            this.boss = false;
            break;
       case 1: 
            this.name = "慕容雪";
            this.alive = true;
            this.level = PartyData.levels[1];        
            this.baseAttack = PartyData.baseAttacks[1];
            this.hp = PartyData.hps[1] + sumC[1];
            this.maxHp = PartyData.maxHps[1];
            this.maxMp = PartyData.maxMps[1];
            this.mp = PartyData.mps[1];
            this.attack = PartyData.attacks[1] + sumA[1];
            this.defense = PartyData.defenses[1] + sumB[1];
            this.hitRate = PartyData.hitRates[1];
            this.dodgeRate = PartyData.dodgeRates[1];
            this.critRate = PartyData.critRates[1];
            this.counterRate = PartyData.counterRates[1];
            this.comboRate = PartyData.comboRates[1];
            
            this.width = 12;
            this.height = 12;
            this.boss = false;
            break;
        case 2:
            this.name = "南宫媚";
            this.alive = true;
            this.level = PartyData.levels[2];        
            this.baseAttack = PartyData.baseAttacks[2];
            this.hp = PartyData.hps[2] + sumC[2];
            this.maxHp = PartyData.maxHps[2];
            this.maxMp = PartyData.maxMps[2];
            this.mp = PartyData.mps[2];
            this.attack = PartyData.attacks[2] + sumA[2];
            this.defense = PartyData.defenses[2] + sumB[2];
            this.hitRate = PartyData.hitRates[2];
            this.dodgeRate = PartyData.dodgeRates[2];
            this.critRate = PartyData.critRates[2];
            this.counterRate = PartyData.counterRates[2];
            this.comboRate = PartyData.comboRates[2];

            this.width = 12;
            this.height = 12;
            this.boss = false;
            break;
        case 3: 
        case 4: 
        case 5:
        case 6:	
        case 7:
        case 8: 
            // Kinds 3-8 share one stat formula. Only the name depends on kind, and some names are
            // replaced when Game.storyStep has a particular value; kind 8 switches for any step
            // from 25 up.
            if(kind==3)
            {
                this.name = "苗洞贼寇";
                if(Game.storyStep==7 || Game.storyStep==11)
                {
                    this.name = "山贼";
                }
            }
            if(kind==4)
            {
                this.name = "咒术师";
                if(Game.storyStep==17)
                {
                    this.name = "孙时泰";
                }
                if(Game.storyStep==25)
                {
                    this.name = "南戈";
                }
            }
            if(kind==5)
            {
                this.name = "豺狼";               
            }            
            if(kind==6)
            {
                this.name = "苗洞猛士";
                if(Game.storyStep==11)
                {
                    this.name = "长孙无后";
                }
            } 
            if(kind==7)
            {                
                this.name = "猛虎";
            }
            if(kind==8)
            {                
                this.name = "苗洞士兵";
                if(Game.storyStep>=25)
                {
                   this.name = "杨应龙"; 
                }
            }
            // level is set to 1 first, and then every branch of rollLevel overwrites it.
            this.alive = true;
            this.level = 1;            
            this.rollLevel();
            // Worked example at level 3: sumTo(3) = 5, so hp = 400+16+35 = 451 and mp = 200+4+25 =
            // 229, attack = 116 and defense = 62. At level 1, sumTo gives 0, so hp = 408.
            this.hp = 400 + (this.level+1)* 4 + 7*Actor.sumTo(this.level);
            this.maxHp = this.hp;
            this.mp = 200 + (this.level+1)* 1 + 5*Actor.sumTo(this.level);
            this.maxMp = this.mp;
            this.attack = 100+(this.level-1)*8;
            this.defense = 30+(this.level-1)*16;
            this.hitRate = 50;
            this.dodgeRate = 10;
            this.critRate = 10;
            this.counterRate = 10;
            this.comboRate = 10;
            // Rewards scale linearly with level: level 3 gives 51 exp, 45 silver and 60 potential.
            this.expValue = this.level*17;
            this.silverValue = this.level*15;
            this.potentialValue = this.level*20;
            this.width = 12;
            this.height = 12;
            break;
        case 9:
        case 10:
        case 11: 
            this.alive = false;
            break; 
        default:
            break;
    }
  }
  
  /**
   * Picks the enemy level from Game.stage, with a fixed level when Game.storyStep has a particular
   * value in stages 5, 6, 9, 13 and 17. The Util.random bounds climb with stage: stage 8 uses 14
   * and 16, and stage 10 uses 21 and 30. Stage 14, stages below 4 and any other unlisted stage
   * take the same 1 and 3 bounds as stage 4.
   */
  public void rollLevel()
  {
     if(Game.stage==4)
     {
        this.level = Util.random(1,3);    
    }
    else if(Game.stage==5)
    {
        if(Game.storyStep==7)
        {
          this.level = 7;   
        }
        else
        {
            this.level = Util.random(4,6);  
        }
    }
    else if(Game.stage==6)
    {
        if(Game.storyStep==11)
        {
          this.level = 10;   
        }
        else
        {
            this.level = Util.random(7,10);        
        }
    }
    else if(Game.stage==7)
    {
        this.level = Util.random(11,13);        
    }
    else if(Game.stage==8)
    {
        this.level = Util.random(14,16);           
    }
    else if(Game.stage==9)
    {
         if(Game.storyStep==17)
        {
          this.level = 20;   
        }
       else{
            this.level = Util.random(17,20);   
       }
        
    }
    else if(Game.stage==11)
    {
        this.level = Util.random(31,33);        
    }
    else if(Game.stage==12)
    {
        this.level = Util.random(34,36);           
    }
    else if(Game.stage==13)
    {
        if(Game.storyStep==25)
        {
          this.level = 40;   
        }
        else{
             this.level = Util.random(37,40);        
        }        
    }
     else if(Game.stage==10)
    {
        this.level = Util.random(21,30);            
    }
    else if(Game.stage==15)
    {
        this.level = Util.random(41,50);           
    }
    else if(Game.stage==16)
    {
        this.level = Util.random(51,60);            
    }
    else if(Game.stage==17)
    {
        if(Game.storyStep==31)
        {
          this.level = 88;   
        }
        else{
             this.level = Util.random(61,90);            
        }
    }
    else
    {
      this.level = Util.random(1,3);      
    }
  }
  public boolean   flashing;
  
  /**
   * While flashActive is set, each call advances flashFrame and draws the 31x13 region at (0, 26)
   * of the blood image at a point that depends on the frame. The call that finds flashFrame at 8
   * resets it to 0 and clears flashActive. A run therefore draws frames 1-7, then nothing on the
   * calls that see frames 8 and 0.
   */
  public void drawHitEffect(Graphics g, Image blood, int start_x, int start_y,boolean cl) {
         if (this.flashActive) {
            if (this.flashFrame < 8) {
                this.flashFrame++;
            } else {
                this.flashFrame = 0;
                this.flashActive = false;
            }
             // When cl is false the mark drifts right from (start_x, start_y), and when cl is true
             // it mirrors to the left. Both paths fall downward over frames 5-7; frame 5, for
             // example, lands at start_x ± 18 and start_y + 7.
             if (!cl) {                
                 if (this.flashFrame == 1) {
                    g.drawRegion(blood, 0, 26, 31, 13, 0, start_x, start_y,  0);
                }
                // Frames 2 and 3 use the same point, so the mark holds still there for two calls.
                if (this.flashFrame == 2) {
                    g.drawRegion(blood, 0, 26, 31, 13, 0, start_x+6, start_y-12,  0);
                }
                if (this.flashFrame == 3) {
                    g.drawRegion(blood, 0, 26, 31, 13, 0, start_x+6, start_y-12,  0);
                }
                if (this.flashFrame == 4) {
                    g.drawRegion(blood, 0, 26, 31, 13, 0, start_x+6+6, start_y-12+4,  0);
                }
                 if (this.flashFrame == 5) {
                    g.drawRegion(blood, 0, 26, 31, 13, 0, start_x+18, start_y-8+15, 0);
                }
                 if (this.flashFrame == 6) {
                    g.drawRegion(blood, 0, 26, 31, 13, 0, start_x+18+6, start_y-8+15+24,  0);
                }
                 if (this.flashFrame == 7) {
                    g.drawRegion(blood, 0, 26, 31, 13, 0, start_x+18+6+6, start_y-8+15+24+33,  0);
                }
            }
             else
            {
                if (this.flashFrame == 1) {
                    g.drawRegion(blood, 0, 26, 31, 13, 0, start_x, start_y,  0);
                }
                if (this.flashFrame == 2) {
                    g.drawRegion(blood, 0, 26, 31, 13, 0, start_x-6, start_y-12,  0);
                }
                if (this.flashFrame == 3) {
                    g.drawRegion(blood, 0, 26, 31, 13, 0, start_x-6, start_y-12,  0);
                }
                if (this.flashFrame == 4) {
                    g.drawRegion(blood, 0, 26, 31, 13, 0, start_x-12, start_y-8,  0);
                }
                if (this.flashFrame == 5) {
                    g.drawRegion(blood, 0, 26, 31, 13, 0, start_x-18, start_y-8+15,  0);
                }
                if (this.flashFrame == 6) {
                    g.drawRegion(blood, 0, 26, 31, 13, 0, start_x-18-6, start_y-8+15+24,  0);
                }
                if (this.flashFrame == 7) {
                    g.drawRegion(blood, 0, 26, 31, 13, 0, start_x-18-6-6, start_y-8+15+24+33,  0);
                }
               
            }
      
        }
    }
    
  /**
   * Uses the same frame stepping and the same left or right paths as drawHitEffect, but it runs
   * only while showDamage is set and draws text through Util.drawNumber. The text is the negated
   * shakeOffset, built as a string by concatenation.
   */
  public void drawDamageText(Graphics g, Image dmg, int start_x, int start_y ,boolean cl)
  {
        int xx = -1*shakeOffset;        
        if (this.showDamage) {
            if (this.flashFrame < 8) {
                this.flashFrame++;
            } else {
                this.flashFrame = 0;
                this.showDamage = false;
            }
            if (!cl) {
                if (this.flashFrame == 1) {
                    Util.drawNumber(g, dmg, xx+"", start_x, start_y);
                }
                if (this.flashFrame == 2) {
                    Util.drawNumber(g, dmg, xx+"", start_x+6, start_y-12);
                }
                if (this.flashFrame == 3) {
                    Util.drawNumber(g, dmg, xx+"", start_x+6, start_y-12);
                }
                if (this.flashFrame == 4) {
                    Util.drawNumber(g, dmg, xx+"", start_x+12, start_y-8);
                }
                 if (this.flashFrame == 5) {
                     Util.drawNumber(g, dmg, xx+"", start_x+18, start_y-8+15);
                }
                 if (this.flashFrame == 6) {
                     Util.drawNumber(g, dmg, xx+"", start_x+18+6, start_y-8+15+24);
                }
                 if (this.flashFrame == 7) {
                     Util.drawNumber(g, dmg, xx+"", start_x+18+6+6, start_y-8+15+24+33);
                }
            }
            else
            {
                if (this.flashFrame == 1) {
                    Util.drawNumber(g, dmg, xx+"", start_x, start_y);
                }
                if (this.flashFrame == 2) {
                    Util.drawNumber(g, dmg, xx+"", start_x-6, start_y-12);
                }
                if (this.flashFrame == 3) {
                    Util.drawNumber(g, dmg, xx+"", start_x-6, start_y-12);
                }
                if (this.flashFrame == 4) {
                    Util.drawNumber(g, dmg, xx+"", start_x-12, start_y-8);
                }
                 if (this.flashFrame == 5) {
                     Util.drawNumber(g, dmg, xx+"", start_x-18, start_y-8+15);
                }
                 if (this.flashFrame == 6) {
                     Util.drawNumber(g, dmg, xx+"", start_x-18-6, start_y-8+15+24);
                }
                 if (this.flashFrame == 7) {
                     Util.drawNumber(g, dmg, xx+"", start_x-18-6-6, start_y-8+15+24+33);
                }
            }
          
        }
    }

  
    
  /**
   * Only a living actor advances. tickCounter holds values 0 to 500, because the call that would
   * make it 501 sets it to 0.
   */
  public void update() {
    if (this.alive) {      
      if(this.kind!=NO_KIND)
      { this.sprite.update();} 
      this.tickCounter++;
      if (this.tickCounter > 500) {
        this.tickCounter = 0;
      }
    }
  }

  public void setPosition(final int n, final int n2) {
    this.posX = n;
    this.posY = n2;
  }

  /**
   * Only a change of state restarts the sprite at frame 0 and zeroes tickCounter, so calling this
   * every frame with the same state lets the animation keep running.
   */
  public void setAnimation(final int animState) {
    if (this.animState != animState) {
      this.animState = animState;
      this.sprite.setAction(animState);
      this.sprite.setFrame(0);
      this.tickCounter = 0;
    }
  }

  public void setFrame(final int n) {
    this.sprite.setFrame(n);
  }

  // True unless the actor is alive and the point lies outside its box.
  public boolean isNear(final int n, final int n2) {
    // Half extents use >> 1 and the comparisons are strict, so a 12x12 actor at posX 50 counts
    // points from x 44 to 56 inclusive.
    return !(this.alive && (n < this.posX - (this.width >> 1) || n2 < this.posY - (this.height >> 1) || n > this.posX + (this.width >> 1) || n2 > this.posY + (this.height >> 1)));
  }

  /**
   * Treats posX, posY as the top-left corner of the actor and n, n2, n3, n4 as the x, y, width and
   * height of another box. Touching edges count as overlap because each test uses >=. Unlike
   * isNear, this ignores alive.
   */
  public boolean intersects(final int n, final int n2, final int n3, final int n4) {
    return this.posX + this.width >= n && n + n3 >= this.posX && this.posY + this.height >= n2 && n2 + n4 >= this.posY;
  }

  /**
   * n and n2 are an origin added to the actor's position before the sprite is drawn; a dead actor
   * or one of NO_KIND draws nothing.
   */
  public void draw(final Graphics graphics, final int n, final int n2) {
    if (this.alive) {
        int dx = n + this.posX;
        int dy = n2 + this.posY;
        if (this.kind != Actor.NO_KIND) {
            this.sprite.draw(graphics, dx, dy);
        }        
    }
  }
}
