/*
 * Simulates and draws one firework of 200 sparks that rise as one body and then burst. initialize
 * must run first: it scales gravity and speeds to the screen size and picks a launch delay,
 * colours and point size. Each update call waits out the delay, then lifts the sparks until their
 * shared vertical speed turns negative, bursts them in random directions and then fades alpha to
 * zero. draw renders each of the seven trail slots of every spark as GL points, so older slots
 * look smaller and fainter.
 */
package com.jalratra.common.fireworks;

import android.media.MediaPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

class FireworksSystem {
	static int FIREWORK_PARTICLES = 200;
	public FireworksSpark particles[] = new FireworksSpark[FIREWORK_PARTICLES];
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mColorBuffer;
	private float[] vertexes = new float[FIREWORK_PARTICLES * 3];
	private float[] colors = new float[FIREWORK_PARTICLES * 4];
	/**
	 * Per-slot scale (k + 1) / 7 applied to point size and alpha; slot 0 is the oldest trail
	 * point.
	 */
	private float[] chK = new float[FireworksSpark.CHILDS_COUNT];
	
	private Random rand;
	
	private float startVelocityX;
	private float startVelocityY;
	private float velocity;
	private float gravity;
	private float halfGravity;
	private long lastTime;
	
	private float timeToLaunch;
	private float red;
	private float green;
	private float blue;
	private float alpha;
	private boolean monotonous;
	private boolean hasExploded;
	
	private float particleSize;

	private MediaPlayer se;
	
	public FireworksSystem() {
		this(new Random());
	}	
	
	public FireworksSystem(Random randomGenerator) {
		rand = randomGenerator;
		for (int i = 0; i < FIREWORK_PARTICLES; i++) {
			particles[i] = new FireworksSpark();
		}
		
		
		// k = 0 gives 1/7, about 0.14, and k = 6 gives 1, so the head is drawn at full size and
		// alpha.
		for(int k = 0; k < FireworksSpark.CHILDS_COUNT; k++)
			chK[k] = (k + 1f) / FireworksSpark.CHILDS_COUNT;
		
		mVertexBuffer = makeFloatBuffer(FIREWORK_PARTICLES * 3);
		mColorBuffer = makeFloatBuffer(FIREWORK_PARTICLES * 4);
	}
	
	public void setSoundEffect(MediaPlayer mp) {
		this.se = mp;
	}
	
	public void releaseSoundEffect() {
		if (se != null) {
			se.release();
		}
	}
	
	/**
	 * Direct buffer in native byte order, which glVertexPointer and glColorPointer read; size
	 * counts floats, not bytes.
	 */
	private FloatBuffer makeFloatBuffer(int size) {
		// a float is 4 bytes, therefore we multiply the number of vertices with 4.
		ByteBuffer bb = ByteBuffer.allocateDirect(size * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.position(0);
		return fb;
	}
	
	/**
	 * For a 600 x 800 surface: gravity 0.08 per update, startVelocityY 6, startVelocityX 2.4, and
	 * burst velocity 1000 * 0.0066 = 6.6.
	 */
	public void initialize(float width, float height) {
		// 0.0001 is not a magical number, it just makes gravity look right.
		gravity = height * 0.0001f;
		halfGravity = gravity * 0.5f;
		startVelocityX = width * 0.004f;
		startVelocityY = height * 0.0075f;
		velocity = (float)Math.sqrt(height * height + width * width) * 0.0066f;
		// About half of all fireworks are monotonous: they keep one colour after the burst instead
		// of getting per-spark colours.
		monotonous = rand.nextFloat() > 0.5f;
		
		float xLoc = width * 0.5f;
		// Horizontal launch speed lies in [-0.5, 0.5) * startVelocityX and vertical speed in [1,
		// 1.75) * startVelocityY.
		float xSpeedVal = -startVelocityX * 0.5f + rand.nextFloat() * startVelocityX;
		float ySpeedVal = startVelocityY + rand.nextFloat() * startVelocityY * 0.75f;
		
		// make the colours bright and less transparent
		red = rand.nextFloat() * 0.5f + 0.5f;
		green = rand.nextFloat() * 0.5f + 0.5f;
		blue = rand.nextFloat() * 0.5f + 0.5f;
		alpha = 1.0f;
		
		// All sparks start at the centre just below the bottom edge with the same velocity, so
		// before the burst they move as one point.
		for (int loop = 0; loop < FIREWORK_PARTICLES; loop++) {	
			particles[loop].initialize(xLoc, -1);
		
			particles[loop].vx = xSpeedVal;
			particles[loop].vy = ySpeedVal;
		
			particles[loop].red = red;
			particles[loop].green = green;
			particles[loop].blue = blue;

		}
		
		timeToLaunch = rand.nextFloat() * 2; // max two second before launch
		// Point size lies in [2.5, 4.5).
		particleSize = 2.5f + rand.nextFloat() * 2f;
		hasExploded = false;
		lastTime = System.currentTimeMillis();
	}

	/**
	 * True only after the burst has faded fully; it turns false again after initialize.
	 */
	public boolean endExplosion() {
		if(hasExploded && alpha <= 0){
			return true;
		}
		return false;
	}


	/**
	 * Before the burst, every slot gets 3 extra pixels of point size; afterwards a 4-pixel spark
	 * draws its oldest slot at about 0.57.
	 */
	public void draw(GL10 gl) {

		for(int i = 0; i < FireworksSpark.CHILDS_COUNT; i++){
			gl.glPointSize(particleSize * chK[i] + (hasExploded ? 0f : 3f));
						
			for(int loop = 0; loop < FIREWORK_PARTICLES; loop++) {
				int index = loop * 3; 	
				vertexes[index] = particles[loop].chX[i];
				vertexes[index + 1] = particles[loop].chY[i];
				vertexes[index + 2] = 0f;
			}
			// Rewinding before and after put lets GL read the data from index 0.
			mVertexBuffer.position(0);
			mVertexBuffer.put(vertexes);
			mVertexBuffer.position(0);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
			// Per-spark colours are used only after the burst of a non-monotonous firework;
			// otherwise one glColor4f with the base colour applies.
			if(!monotonous && hasExploded){

				float alphaScale = alpha * chK[i];
		
				for(int loop = 0; loop < FIREWORK_PARTICLES; loop++) {
					int index = loop * 4; 	
					colors[index] = particles[loop].red;
					colors[index + 1] = particles[loop].green;
					colors[index + 2] = particles[loop].blue;
					colors[index + 3] = alphaScale;
				}
				mColorBuffer.position(0);
				mColorBuffer.put(colors);
				mColorBuffer.position(0);
		
				// The colour array is enabled only for this draw call, so the glColor4f path still
				// works in later slots.
				gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
				gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColorBuffer);
				gl.glDrawArrays(GL10.GL_POINTS, 0, FIREWORK_PARTICLES);
				gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			}else{
				gl.glColor4f(red, green, blue, alpha * chK[i]);
				gl.glDrawArrays(GL10.GL_POINTS, 0, FIREWORK_PARTICLES);
			}
		}
		
	}

	/**
	 * @return true to indicate this system is pretty much dead, false otherwise.
	 */
	public boolean update(long currentTime) {
		// Elapsed time counts only toward the launch delay; movement and fading step a fixed
		// amount per call, whatever the frame rate.
		if (!hasExploded) {
			float timeFrame = (currentTime - lastTime) / 1000.0f;
			lastTime = currentTime;
			
			// With timeToLaunch 1.2 and 16 ms between calls, the firework stays put for about 75
			// calls.
			if (timeToLaunch > 0) {
				timeToLaunch -= timeFrame;
				return false;
			}
			
			for (int loop = 0; loop < FIREWORK_PARTICLES; loop++) {
				particles[loop].move();
				particles[loop].vy -= gravity;
			}
			
			// Every spark shares one vy before the burst, so spark 0 stands for all; a negative vy
			// means the rise has peaked.
			if (particles[0].vy < 0) {
				for (int loop = 0; loop < FIREWORK_PARTICLES; loop++) {
					// Speed lies in [-v/2, v/2); a negative speed points the spark the opposite
					// way from its angle.
					float speed = -velocity * 0.5f + rand.nextFloat() * velocity;
					float angle = rand.nextFloat() * (float)(Math.PI * 2.0f);
					particles[loop].vx = (float)Math.cos(angle) * speed;
					particles[loop].vy = (float)Math.sin(angle) * speed;
				}
				
				if (!monotonous) {
					for (int loop = 0; loop < FIREWORK_PARTICLES; loop++) {
						particles[loop].red = rand.nextFloat() * 0.5f + 0.5f;
						particles[loop].green = rand.nextFloat() * 0.5f + 0.5f;
						particles[loop].blue = rand.nextFloat() * 0.5f + 0.5f;					
					}	
				}
				hasExploded = true;
				
				if (se != null) {
					se.start();
				}
			}
			return false;
		} else {
			// At 0.01 per call, alpha falls from 1.0 to zero in about 100 calls; horizontal speed
			// shrinks by 1% each call and gravity is halved.
			if (alpha > 0) {
				for (int loop = 0; loop < FIREWORK_PARTICLES; loop++) {
					particles[loop].vx *= 0.99; // air resistance
					particles[loop].move();
					particles[loop].vy -= halfGravity;
				}
				alpha -= 0.01f;
				return false;
			} else {
				return true;
			}
		}

	}

}
