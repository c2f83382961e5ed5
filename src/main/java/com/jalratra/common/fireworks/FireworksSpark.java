/*
 * A spark keeps a trail of seven positions: move shifts every point one slot toward index 0 and
 * advances the last, the head, by vx, vy.
 */
package com.jalratra.common.fireworks;

class FireworksSpark {
	static int CHILDS_COUNT = 7;	static int CHILDS_COUNT1 = CHILDS_COUNT - 1;
	float chX[] = new float[CHILDS_COUNT];	float chY[] = new float[CHILDS_COUNT];	float vx, vy;
	float red, green, blue;
	
	public FireworksSpark(){
	}
	
	void initialize(float x, float y){		for(int i = 0; i < CHILDS_COUNT; i++){			chX[i] = x;			chY[i] = y;
		}
	}
	
	void move(){
		for(int i = 0; i < CHILDS_COUNT1; i++){			chX[i] = chX[i + 1];			chY[i] = chY[i + 1];		}
		chX[CHILDS_COUNT1] += vx;		chY[CHILDS_COUNT1] += vy;
	}
}
