import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: an image sheet cut into cells of one size, side by side, and its actions, each a
 * sequence of cells played one a frame, looping. The sprite file holds the cell width, the cell
 * height and the number of actions, then for each action its frame count and the cell of each
 * frame, all unsigned bytes. draw puts the frame's bottom centre on the point.
 */
public class Animation {
    public Image image;
    public int cellWidth;
    public int cellHeight;
    public byte[][] actions;
    public int action;
    public int frameIndex;
    public int posX;
    public int posY;

    public Animation(String spriteFile, String imageFile) {
        this.image = Util.loadImage(imageFile);
        try {
            // A missing or short file ends in the catch with whatever was read so far; actions
            // stays null if the count byte was never read.
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(spriteFile));
            this.cellWidth = in.readUnsignedByte();
            this.cellHeight = in.readUnsignedByte();
            this.actions = new byte[in.readUnsignedByte()][];
            for (int i = 0; i < this.actions.length; i++) {
                // One action is a frame count, then that many cell bytes: the bytes 3, 0, 1, 2
                // give an action of three frames showing cells 0, 1 and 2.
                this.actions[i] = new byte[in.readUnsignedByte()];
                in.readFully(this.actions[i]);
            }
            in.close();
        } catch (Exception e) {
            // ignored
        }
    }

    // shares the sheet and the actions, with its own action and frame
    public Animation(Animation other) {
        this.image = other.image;
        this.cellWidth = other.cellWidth;
        this.cellHeight = other.cellHeight;
        this.actions = other.actions;
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public void setAction(int action) {
        // The frame is kept, so set it too when the new action is shorter than frameIndex.
        this.action = action;
    }

    public void setFrame(int frame) {
        this.frameIndex = frame;
    }

    public void update() {
        // Loops: with three frames the index runs 0, 1, 2, 0.
        this.frameIndex = (this.frameIndex + 1) % this.actions[this.action].length;
    }

    public void draw(Graphics g, int x, int y) {
        // Java bytes are signed; the mask turns a stored -56 back into cell 200.
        int cell = this.actions[this.action][this.frameIndex] & 0xff;
        // Cells lie in one row from x 0: cell 3 of 16-wide cells starts at x 48.
        g.drawRegion(this.image, cell * this.cellWidth, 0, this.cellWidth, this.cellHeight, 0, x + this.posX, y + this.posY, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
