/*
 * Simulates a rectangle of falling 2x2 white snow dots, keeping each dot's position, fall speed
 * and sway value in parallel arrays indexed by particle. The constructor divides the rectangle
 * into a rows-by-cols grid, and scatter places one dot at a random spot in each cell. A caller
 * moves the dots with wrapParticles, scroll or drift, then draws them with render. Each of these
 * movers respawns the dots that leave the field, and all randomness comes from the shared
 * SWS.random generator.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SnowField
{
    private int counter = 0;
    private static Image dotImage = Image.createImage(2, 2);
    private static Image sprite;
    private int left;
    private int top;
    private int width;
    private int height;
    private int right;
    private int bottom;
    private int rows;
    private int cols;
    private int rowStep;
    private int colStep;
    // particle coordinates are fixed-point values with 8 fractional bits
    private int[] xs;
    private int[] ys;
    private int[] speeds;
    private int[] sway;
    private int tmpSpeed;
    private int tmpSway;
    private int px;
    private int py;
    private int colShift;
    private int startX;
    private int rowCounter;
    private int colCounter;
    
    public SnowField(final int rows, final int cols, final int left, final int top, final int width, final int height) {
        this.rows = rows;
        this.cols = cols;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.right = this.left + this.width;
        this.bottom = this.top + this.height;
        // Cell sizes use integer division, so width 176 with 8 columns gives colStep 22. Both
        // steps must be nonzero, because later code takes random values modulo them.
        this.colStep = this.width / cols;
        this.rowStep = this.height / rows;
        final Graphics graphics = SnowField.dotImage.getGraphics();
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 2, 2);
        SnowField.sprite = Image.createImage(SnowField.dotImage);
        this.xs = new int[rows * cols];
        this.ys = new int[rows * cols];
        this.speeds = new int[rows * cols];
        this.sway = new int[rows * cols];
        this.scatter();
    }
    
    public void scatter() {
        int n = 0;
        for (int i = 0; i < this.rows; ++i) {
            for (int j = 0; j < this.cols; ++j) {
                // The shift binds looser than addition, so the whole pixel sum becomes fixed
                // point. For example, left 0, column 2, step 22 and remainder 5 give 49 << 8 =
                // 12544.
                final int x = this.left + j * this.colStep + Math.abs(SWS.random.nextInt()) % this.colStep << 8;
                final int y = this.top + i * this.rowStep + Math.abs(SWS.random.nextInt()) % this.rowStep << 8;
                this.randomizeParticle();
                this.xs[n] = x;
                this.ys[n] = y;
                this.speeds[n] = this.tmpSpeed;
                this.sway[n] = this.tmpSway;
                ++n;
            }
        }
    }
    
    private void randomizeParticle() {
        // The speed falls between 621 and 1241 in 1/256-pixel units, which is about 2.4 to 4.8
        // pixels per move.
        this.tmpSpeed = 621 + Math.abs(SWS.random.nextInt()) % 621;
        this.tmpSway = Math.abs(SWS.random.nextInt()) % 128;
    }
    
    public void render(final Graphics graphics) {
        graphics.setColor(255, 255, 255);
        for (int i = 0; i < this.xs.length; ++i) {
            // Shifting right by 8 drops the fractional bits to get whole pixels.
            graphics.fillRect(this.xs[i] >> 8, this.ys[i] >> 8, 2, 2);
        }
    }
    
    // moves one particle and reports whether it is still inside the field
    private boolean advance(final int n, final int shift) {
        this.ys[n] += this.speeds[n];
        this.xs[n] -= shift << 8;
        this.px = this.xs[n] >> 8;
        this.py = this.ys[n] >> 8;
        // The +2 keeps a dot that still overlaps the left edge. The top is not tested, so dots
        // above the field are kept and fall into view.
        return this.py <= this.bottom && this.px + 2 >= this.left && this.px <= this.right;
    }
    
    public void wrapParticles() {
        for (int i = 0; i < this.xs.length; ++i) {
            if (!this.advance(i, 0)) {
                // A dot is reborn 2 pixels above the top so it enters from the top, at a random x
                // across the full width.
                this.ys[i] = this.top - 2 << 8;
                this.xs[i] = this.left + Math.abs(SWS.random.nextInt()) % this.width << 8;
                this.randomizeParticle();
                this.speeds[i] = this.tmpSpeed;
                this.sway[i] = this.tmpSway;
            }
        }
    }
    
    /**
     * Moves each dot down by its speed and left by n pixels. Dots that fall past the bottom return
     * to the top, outside the strip uncovered by the shift. Dots pushed out sideways refill that
     * strip.
     */
    public void scroll(final int n) {
        if (n > 0) {
            this.startX = this.right - n;
        }
        else {
            this.startX = this.left;
        }
        this.colShift = n / this.colStep;
        if (n % this.colStep >= this.colStep / 2) {
            ++this.colShift;
        }
        this.colCounter = 0;
        this.rowCounter = 0;
        for (int i = 0; i < this.xs.length; ++i) {
            if (!this.advance(i, n)) {
                // If the dot is still within the horizontal range, advance failed because it
                // passed the bottom.
                if (this.px + 2 >= this.left && this.px <= this.right) {
                    this.ys[i] = this.top - 2 << 8;
                    if (n > 0) {
                        // With n 10 and width 176, x is drawn from left to left+165, which leaves
                        // the rightmost 10 pixels out.
                        this.xs[i] = this.left + Math.abs(SWS.random.nextInt()) % (this.width - n) << 8;
                    }
                    else {
                        this.xs[i] = this.left - n + Math.abs(SWS.random.nextInt()) % (this.width + n) << 8;
                    }
                    this.randomizeParticle();
                    this.speeds[i] = this.tmpSpeed;
                    this.sway[i] = this.tmpSway;
                }
                else {
                    // Refills go down the rows of one column first, then move to the next column.
                    // With right 176 and n 10, startX is 166, so the first dot lands between 166
                    // and 187.
                    this.xs[i] = this.startX + (this.colCounter * this.colStep + Math.abs(SWS.random.nextInt()) % this.colStep) << 8;
                    this.ys[i] = this.top + this.rowCounter * this.rowStep + Math.abs(SWS.random.nextInt()) % this.rowStep << 8;
                    this.randomizeParticle();
                    this.speeds[i] = this.tmpSpeed;
                    this.sway[i] = this.tmpSway;
                    ++this.rowCounter;
                    if (this.rowCounter == this.rows) {
                        this.rowCounter = 0;
                        ++this.colCounter;
                    }
                }
            }
        }
    }
    
    /**
     * Shifts every dot vertically by n pixels. Dots pushed out are re-laid on a grid row by row,
     * from the strip uncovered: the top, or for negative n |n| pixels above the bottom.
     */
    public void drift(final int n) {
        int startY;
        if (n >= 0) {
            startY = this.top;
        }
        else {
            // With top 0, height 208 and n -8, startY is 200, the strip uncovered at the bottom.
            startY = this.top + this.height + n;
        }
        int col = 0;
        int rowY = 0;
        for (int i = 0; i < this.ys.length; ++i) {
            this.ys[i] += n << 8;
            // Drift ignores speeds. It only tests whether the dot now lies fully above the top or
            // below the bottom.
            if ((this.ys[i] >> 8) + 2 < this.top || this.ys[i] >> 8 > this.bottom) {
                // The column wraps before placement, so after cols respawned dots the next ones go
                // one rowStep lower.
                if (col == this.cols) {
                    rowY += this.rowStep;
                    col = 0;
                }
                this.xs[i] = this.left + col * this.colStep + Math.abs(SWS.random.nextInt()) % this.colStep << 8;
                this.ys[i] = startY + rowY + Math.abs(SWS.random.nextInt()) % this.rowStep << 8;
                this.randomizeParticle();
                this.speeds[i] = this.tmpSpeed;
                this.sway[i] = this.tmpSway;
                ++col;
            }
        }
    }
}
