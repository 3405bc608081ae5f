import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ProgressBar {
	
	private int posX, posY;
	private int minValue, maxValue, value;
	public int barWidth, barHeight;
	public int fillWidth; //also controls fill
	// Skin
	private Sprite skin;
	// Fill
	private Image image;
	public int red, green, blue;
	
	public ProgressBar(Sprite skin, int posX, int posY, int minValue, int maxValue) {
		this.skin = skin; 
		this.posX = posX;
		this.posY = posY;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.barWidth = this.skin.getWidth();
		this.barHeight = this.skin.getHeight(); 
		value = minValue;
		fillWidth = 0;
	}
	
	public ProgressBar(int posX, int posY, int minValue, int maxValue, Image image, int color) {
		this.posX = posX;
		this.posY = posY;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.image  = image;
		// The fill is painted one pixel in from each of the image's edges.
		this.barWidth = image.getWidth()-2;
		this.barHeight = image.getHeight()-2; 
		value = minValue;
		fillWidth = 0;
		// Unpacks 0xRRGGBB, e.g. 0x3366CC gives 51, 102, 204.
		red = (color >> 16) & 255;
		green  = (color >> 8) & 255;
		blue  = color & 255;
	}
	
	public void setValue(int value) {
		if(value >= minValue && value <= maxValue) {
			this.value = value;
			// Values outside minValue..maxValue are ignored. The fill scales linearly: barWidth
			// 100, range 0..50, value 25 gives fillWidth 50.
			fillWidth = barWidth*(this.value - minValue) / (maxValue - minValue);	
		}
	}
	
	public void paintSkinBar(Graphics g) {
		// Draw bar skin
		skin.draw(g, posX, posY, 0, 0);
		// Draw bar fill with skin colors
		g.setClip(posX, posY, fillWidth, barHeight);
		skin.drawPart(g, posX, posY, 0, 1);
		g.setClip(0, 0, 208, 208);
	}
	
	public void paintFill(Graphics g) {
		// Draw fill
		g.drawImage(image, posX, posY, Graphics.LEFT | Graphics.TOP);
		// Draw cosmetic bar fill 
		g.setColor(red, green, blue);
		g.fillRect(posX + 1, posY + 1, fillWidth, barHeight);
	}
}
