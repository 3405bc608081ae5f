/*
 * Moves one thrown piece in fixed ticks, each adding 70 to its clock. A throw starts with
 * setPower, setSpin and registerHit calls, then launch and repeated update. Until a collision the
 * piece slides forward: its energy falls linearly with time, and sideways drift comes from spin
 * and the hit counts. collideWith splits the moving piece's energy between two pieces and sets
 * both to ballistic motion along velocity vectors. checkOutOfBounds marks pieces as out for good,
 * and paint draws each piece that is in view.
 */
import javax.microedition.lcdui.Graphics;

public class Piece {
	// Cosmetic
	private int frameIndex = 0;
	// Physics
	private boolean moving = false; 
	/**
	 * dy and dx are the movement of the latest tick; time counts 70 per tick since launch or since
	 * the last collision.
	 */
	private int dy, dx, spin, time;
	private long travelled, prevTravelled, power, sideForce, lateralForce, prevLateralForce; 
	private int posX, posY, prevX, prevY;
	private boolean bouncing = false;
	private Vector2 velocity = new Vector2(0, 1);
	private long curDispX, curDispY, prevDispX, prevDispY;
	public Piece partner = null;
	private long hitTime = 0;
	private int frontHits, midHits, backHits, totalHits = 0;
	public byte color;
	public int startX, startY;
	public boolean out = false;
	private boolean nowOut;
	private Vector2 tmpVelocity = new Vector2(0, 0);
	
	public void describeColor() {
		String szin = "PIROS";
		if(color != 0) {
			szin = "SARGA";
		}
	}

	
	
	
	public Piece(byte color, int posX, int posY)
	{
		this.startX = posX; this.startY = posY;
		this.prevX = posX; this.posX = posX; 
		// Y is stored flipped against the 208-pixel screen height, so posY grows as the piece
		// moves forward.
		this.prevY = 208 - posY; this.posY = prevY;
		this.color = color;
		time = 0;
		prevTravelled = 0; travelled = 0; power = 14544;
		prevLateralForce = 0; lateralForce = 0;
		dy = 0; dx = 0;
		spin = 0;
		sideForce = power*150/14544*spin; if(sideForce != 0) sideForce /= 20;
		bouncing = false;
		partner = null;
	}
	
	public byte getColor()
	{
		return color;
	}
	
	public void setPower(int power) 
	{
		// The argument is a row from 0 to 20, mapped to the distance 511 + 1023*row/20; for
		// example row 10 gives 1022, and power = isqrt(2*1022*128*808), about 14539.
		this.power = SWS.isqrt(-2L*(511 + 1023*power/20)*128L*-808L);
	}
	
	public void setSpin(int spin)
	{
		this.spin = spin; backHits = 0; midHits = 0; frontHits = 0;
		sideForce = power*150/14544*this.spin; sideForce /= 10;		
	}

	public void registerHit(int okx)
	{

		// Hits outside posX-6..posX+19 count as mid and add nothing to hitTime; with posX 80, okx
		// 80 is front, 93 is back, 86 is mid and 100 is outside.
		if(okx > posX+19 || okx < posX-6) {
			midHits++;
		}
		else {
			// Each hit inside the window gives 70 time units that decelerate at 707 rather than
			// 808 in computeEnergy.
			hitTime = hitTime + 70;
			if(okx <= posX) frontHits++;
			else if(okx >= posX+13) backHits++;
			else midHits++;
		}
		totalHits++;
	}
	
	public void launch()
	{
		long power0 = computeEnergy();
		// Sets the first step to the distance of one 70-unit tick, without moving the piece.
		dy = (int)((power + power0)*70/256/1000);
		moving = true;
	}
	
	public void update()
	{
		if(bouncing ) {
			updateBallistic();
		}
		else {
			time += 70;
			long power0 = computeEnergy();
			// The distance is the sum of start and current energy times elapsed time, rescaled; it
			// starts to shrink once computeEnergy goes below zero.
			travelled = (power + power0)*time/256/1000;
			dy = (int)(travelled - prevTravelled);
			// A shrinking distance means the piece has stopped; it stays in place with dy 0.
			if(dy < 0) {
				moving = false;
				dy = 0; 
			}
			else moving = true;
			prevTravelled = travelled;
			prevY = posY;
			posY += dy; 
			// Needs at least one registerHit first, because totalHits is a divisor. Each front hit
			// subtracts 2 and each back hit adds 2 to the spin term. Drift grows with the energy
			// lost so far.
			lateralForce = (power - power0)*150*((frontHits+midHits+backHits)*spin - 2*frontHits + 2*backHits)/14544/20/totalHits;
			dx = (int)(lateralForce - prevLateralForce);
			prevLateralForce = lateralForce;
			prevX = posX;
			posX += dx;
			updateFrame();
		}
	}
	
	public int getDy()
	{
		return dy;
	}
	
	private void updateBallistic() {
		time += 70;
		long power0 = computeEnergy();
		travelled = (power + power0)*time/256/1000;
		int distSq = Vector2.lengthSquared(velocity);
		// The distance along the path is split into x and y parts in proportion to the velocity
		// components, and the signs are then restored.
		curDispX = SWS.isqrt((travelled*travelled * velocity.x*velocity.x)/distSq);
		curDispY = SWS.isqrt((travelled*travelled * velocity.y*velocity.y)/distSq);
		if(velocity.y < 0) curDispY = -curDispY;
		if(velocity.x < 0) curDispX = -curDispX;
		dx = (int)(curDispX - prevDispX);
		dy = (int)(curDispY - prevDispY);
		prevDispX = curDispX; prevDispY = curDispY;
		posX += dx; posY += dy;
		moving = power0 > 127;	
	}
	
	public boolean checkOutOfBounds() {
		// out is sticky: once set, every later call reports the piece as out and stopped.
		nowOut = (out || posX <= 12 || posX >= 156 || (!moving && posY < 1200) || posY > 1486);
		if(nowOut) moving = false; 
		out = nowOut;
		return nowOut;
	}
	
	public long computeEnergy()
	{
		// With power 14544, time 7000 and no hits: 14544 - 808*7000/1000 = 8888.
		return power + (-808L*(time - hitTime) + -707L*hitTime)/1000;
	}
	
	public boolean isMoving()
	{
		return moving;
	}
	
	public int getPosY()
	{
		return posY;
	}
	
	public int getPosX()
	{
		return posX;
	}
	
	public void setPosY(int y) {
		this.posY = y;
	}
	
	public void setPosX(int x) {
		this.posX = x;
	}
	
	private void updateFrame()
	{
		if(spin != 0) {
			int spin0 = spin;
			if(spin0 < 0) spin0 = -spin;
			// Advances one of 24 frames every 11-|spin| ticks, so spin must stay within -10..10;
			// spin 3 changes frame every 8 ticks.
			int jeigy = (time/70/ (11 - spin0)) % 24;
			if(spin < 0) jeigy = 23 - jeigy; 
			frameIndex = jeigy;
		}
		else frameIndex = 0;
	}

	public void paint(Graphics g) {
		// Draws only pieces from 208 behind to 13 past groundY, at screen y groundY - posY.
		if(posY <= ThrowGame.groundY + 13 && posY >= ThrowGame.groundY - 208) 
		{
			if(color == 1)
				Assets.yellowSprite.draw(g, posX, ThrowGame.groundY - posY, 0, frameIndex);
			else
				Assets.redSprite.draw(g, posX, ThrowGame.groundY - posY, 0, frameIndex);
		}
	}
	
	// Collision
	public boolean collideWith(Piece other)
	{
		int kozx = other.posX - posX;
		int kozy = other.posY - this.posY;
		// A cheap box test comes first; the real test is centres closer than 13 (169 = 13
		// squared), and current partners never collide again.
		boolean hit = (Math.abs(kozx) <= 26 && Math.abs(kozy) <= 26);
		hit = hit && (kozx*kozx + kozy*kozy < 169) && (partner != other) && (other.partner != this);
		if(hit)
		{
			// In early rounds, touching a piece at or before 1345 takes this piece out. The piece
			// moves back along the line between the centres until they are exactly 13 apart.
			if(ThrowGame.roundsPlayed <= 4 && other.posY <= 1345)
			{
				hit = false;
				out = true;
				moving = false;
				tmpVelocity.x = kozx; tmpVelocity.y = kozy; Vector2.setLength(tmpVelocity, 13); 
				posX -= tmpVelocity.x - kozx; posY -= tmpVelocity.y - kozy;
			}		
		}
		if(hit)
		{
			partner = other; 
			other.partner = this;
			bouncing = true;
			other.bouncing = true;
			other.time = 0;
			other.hitTime = 0;
			long energy = computeEnergy();
			other.velocity.x = 2*kozx; other.velocity.y = 13;
			
			long cosa = Vector2.dot(velocity, other.velocity);
			// |cos| of the angle between the two velocities, scaled to 0..128 and used as an index
			// into Assets.COS.
			long angle = SWS.isqrt(16384*cosa*cosa/((long)Vector2.lengthSquared(velocity)*Vector2.lengthSquared(other.velocity)));
			
			// other gets a (900 - COS)/900 share of the energy, and this piece keeps the exact
			// remainder, so the two powers add up to energy.
			other.power = (900 - Assets.COS[(int)angle])*energy/900;
			this.power = energy - other.power;
			other.moving = other.power > 127;
			this.moving = this.power > 127;
			// The new direction is the sum of this piece's velocity at length 128 and the struck
			// piece's velocity at length 64 times its energy share.
			Vector2.setLength(velocity, 128);
			Vector2.setLength(other.velocity, 64*(900 - Assets.COS[(int)angle])/900);
			Vector2.add(velocity, velocity, other.velocity);
			tmpVelocity.x = kozx; tmpVelocity.y = kozy; Vector2.setLength(tmpVelocity, 13);
			// Pushes the struck piece out along the line between the centres until they are 13
			// apart.
			other.posX += tmpVelocity.x - kozx; other.posY += tmpVelocity.y - kozy;
			time = 0;
			prevTravelled = 0; travelled = 0;
			other.prevTravelled = 0; other.travelled = 0;
			hitTime = 0;
			// Both clocks and displacement totals restart, so updateBallistic measures from the
			// collision point.
			prevDispX =0; prevDispY = 0; curDispX = 0; curDispY = 0;
			other.prevDispX = 0; other.prevDispY = 0; other.curDispX = 0; 
			other.curDispY = 0;
		}
		return bouncing; 
	}
}
