/*
 * Plays an MP3 on loop and, each frame, runs an FFT over its mix, turning 256 linear averages into
 * smoothed 0..1 levels in afFreqValues. A camera orbits slowly near the origin while 1500 Trail
 * objects each draw a short polyline following a random walk on one face of a cube. Each trail
 * reads one frequency level, which sets how long and how fast it is drawn. Trail points live in a
 * fixed ring buffer, and the oldest is replaced whenever the head crosses a whole index. draw
 * writes afFreqValues before any trail reads it.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.FFT;

import processing.core.PApplet;
import processing.core.PVector;

public class sketch_mar24a extends PApplet {

	Minim minim;
	AudioPlayer audioPlayer;
	FFT fft;

	int iNumAverages = 256;
	/**
	 * Kept across frames so each level can decay from its previous value.
	 */
	float afFreqValues[] = new float[iNumAverages];

	int iMaxCubeSize = 20;
	int iMinCubeSize = 8;

	float fRotY = 0;
	float fRotDY = 0.03f;

	int iNumTrails = 1500;
	Trail aTrails[] = new Trail[iNumTrails];

	int iMaxTrailPoints = 20;
	float fTrailCalcStep = 0.4f;
	float fTrailDrawStep = 0.4f;
	float fTrailSpeed = 0.4f;

	float fMinTrailLength = -0.2f;
	/**
	 * Integer division: 20 / 2 gives 10.
	 */
	float fMaxTrailLength = iMaxTrailPoints / 2;

	float fMinStrokeWeight = 0.1f;
	float fMaxStrokeWeight = 4.5f;

	public void settings() {
		size(720, 450, OPENGL);
	}

	public void setup() {
		minim = new Minim(this);
		audioPlayer = minim.loadFile("Breathe.mp3", 1024);

		audioPlayer.loop();
		fft = new FFT(audioPlayer.bufferSize(), audioPlayer.sampleRate());
		fft.linAverages(iNumAverages);

		frameRate(30);

		for (int i = 0; i < iNumTrails; ++i) {
			// random(12) cast to int gives 0..11, so sizes run from 8 to 19 and never reach
			// iMaxCubeSize.
			aTrails[i] = new Trail((int) random(iMaxCubeSize - iMinCubeSize) + iMinCubeSize);
		}
	}

	public void draw() {
		fft.forward(audioPlayer.mix);

		for (int i = 0; i < iNumAverages; ++i) {
			// The tenth power crushes small averages: 0.9 becomes about 0.35 and then 0.70 after
			// doubling, while 0.5 becomes about 0.002.
			float fAvg = constrain(pow(fft.getAvg(i), 10.0f) * 2.0f, 0.0f, 1.0f);
			// rise immediately, decay smoothly
			afFreqValues[i] = max(afFreqValues[i] * 0.8f + fAvg * 0.2f, fAvg);
		}

		perspective(-HALF_PI, (float) width / height, 0.1f, 5000f);

		fRotY += fRotDY;
		// The eye circles the origin at radius 2 while looking at a point on a radius-100 circle
		// at y = -30. The angle advances 0.009 radians per frame.
		camera(cos(fRotY * 0.3f) * 2.0f, 0, sin(fRotY * 0.3f) * 2.0f
              ,sin(fRotY * 0.3f) * 100.0f, -30, cos(fRotY * 0.3f) * 100.0f,
			   0, 1, 0);

		background(0.0f, 0.0f, 0.0f);
		noFill();

		for (int i = 0; i < iNumTrails; ++i) {
			aTrails[i].Draw();
		}
	}

	class Trail {

		int m_iCubeSize;

		/**
		 * Ring buffer of iMaxTrailPoints points. The slot at (int) m_fPos + 1 holds the newest
		 * point.
		 */
		PVector m_avecPos[];
		// axis the trail's cube face is perpendicular to: 0 = x, 1 = y, 2 = z
		int m_iSide;
		/**
		 * Fractional read position in [0, iMaxTrailPoints).
		 */
		float m_fPos;
		/**
		 * Index into afFreqValues. Its parity also picks the colour scheme in Draw.
		 */
		int m_iFreq;

		Trail(int iCubeSize) {
			m_iCubeSize = iCubeSize;

			m_avecPos = new PVector[iMaxTrailPoints];

			for (int i = 0; i < iMaxTrailPoints; ++i) {
				m_avecPos[i] = new PVector(0, 0, 0);
			}

			PVector vecCur = new PVector(0, 0, 0);

			// start at a random point on a random face of the cube
			switch ((int) random(6)) {
			case 0:
				vecCur = new PVector((int) random(-m_iCubeSize, m_iCubeSize),
						(int) random(-m_iCubeSize, m_iCubeSize), -m_iCubeSize);
				m_iSide = 2;
				break;
			case 1:
				vecCur = new PVector((int) random(-m_iCubeSize, m_iCubeSize),
						(int) random(-m_iCubeSize, m_iCubeSize), m_iCubeSize);
				m_iSide = 2;
				break;
			case 2:
				vecCur = new PVector((int) random(-m_iCubeSize, m_iCubeSize), -m_iCubeSize,
						(int) random(-m_iCubeSize, m_iCubeSize));
				m_iSide = 1;
				break;
			case 3:
				vecCur = new PVector((int) random(-m_iCubeSize, m_iCubeSize), m_iCubeSize,
						(int) random(-m_iCubeSize, m_iCubeSize));
				m_iSide = 1;
				break;
			case 4:
				vecCur = new PVector(-m_iCubeSize, (int) random(-m_iCubeSize, m_iCubeSize),
						(int) random(-m_iCubeSize, m_iCubeSize));
				m_iSide = 0;
				break;
			case 5:
				vecCur = new PVector(m_iCubeSize, (int) random(-m_iCubeSize, m_iCubeSize),
						(int) random(-m_iCubeSize, m_iCubeSize));
				m_iSide = 0;
				break;
			}

			for (int i = 0; i < iMaxTrailPoints; ++i) {
				// Seeds consecutive points by unbiased steps from the start point.
				m_avecPos[i] = vecCur.get();
				vecCur = GetNewPos(vecCur.get(), false);
			}

			// Starts somewhere between 10 and 11.
			m_fPos = iMaxTrailPoints / 2 + random(1);

			m_iFreq = (int) random(0, iNumAverages);
		}

		public void Draw() {
			float fFreqValue = afFreqValues[m_iFreq];

			// Runs from -0.2 at silence to 10 at full level. Any level below about 0.02 gives a
			// non-positive length, so nothing is drawn.
			float fTrailLength = lerp(fMinTrailLength, fMaxTrailLength, fFreqValue);

			if (fTrailLength > 0.0f) {
				// 0 for size 8, up to 11/12 for size 19.
				float fSizeFactor = (float) (m_iCubeSize - iMinCubeSize) / (iMaxCubeSize - iMinCubeSize);
				// Even bins use low red and high blue; odd bins swap those channels.
				if ((m_iFreq & 1) == 0) {
					stroke(lerp(10.0f, 1.0f, fSizeFactor), lerp(200.0f, 25.0f, fSizeFactor),
							lerp(250.0f, 22.0f, fSizeFactor));
				} else {
					stroke(lerp(250.0f, 22.0f, fSizeFactor), lerp(200.0f, 25.0f, fSizeFactor),
							lerp(10.0f, 1.0f, fSizeFactor));
				}
				// Smaller cubes get thicker lines.
				strokeWeight(lerp(fMinStrokeWeight, fMaxStrokeWeight, 1.0f - fSizeFactor));
				// Walks backward from the head in 0.4 steps. Each segment ends where the previous
				// one started, so the pieces join up.
				for (float i = 0; i < fTrailLength; i += fTrailCalcStep) {
					// Example: m_fPos 0.5 and i 0 give -0.5, which wraps to 19.5. That reads slots
					// 19 and 0 at fraction 0.5.
					float fPos = m_fPos - i - 1;
					if (fPos < 0.0f) {
						fPos += iMaxTrailPoints;
					}

					int iBasePos = (int) ((fPos + 0.0f) % iMaxTrailPoints);
					int iPos = (int) ((fPos + 1.0f) % iMaxTrailPoints);

					float fFrac = (fPos + 0.0f) % 1.0f;

					PVector vecPos1 = m_avecPos[iBasePos];
					PVector vecPos2 = m_avecPos[iPos];

					PVector vecStart = new PVector(lerp(vecPos1.x, vecPos2.x, fFrac), lerp(vecPos1.y, vecPos2.y, fFrac),
							lerp(vecPos1.z, vecPos2.z, fFrac));

					// The end point lies fTrailDrawStep ahead of the start, interpolated the same
					// way.
					iBasePos = (int) ((fPos + fTrailDrawStep + 0.0f) % iMaxTrailPoints);
					iPos = (int) ((fPos + fTrailDrawStep + 1.0f) % iMaxTrailPoints);

					fFrac = (fPos + fTrailDrawStep) % 1.0f;

					vecPos1 = m_avecPos[iBasePos];
					vecPos2 = m_avecPos[iPos];

					PVector vecEnd = new PVector(lerp(vecPos1.x, vecPos2.x, fFrac), lerp(vecPos1.y, vecPos2.y, fFrac),
							lerp(vecPos1.z, vecPos2.z, fFrac));

					line(vecStart.x, vecStart.y, vecStart.z, vecEnd.x, vecEnd.y, vecEnd.z);
				}
			}

			// move the point along the path
			float fOldPos = m_fPos;
			// Speed ranges from 0.1 at silence to 0.4 at full level. It stays below 1, so at most
			// one index is crossed per frame.
			m_fPos += fTrailSpeed * (0.25f + 0.75f * fFreqValue);
			m_fPos %= iMaxTrailPoints; // keep in range

			// check to see if we cross the integer part of the value, if so generate a
			// new point
			if ((int) fOldPos != (int) m_fPos) {
				// forget oldest point and add a new one to head of list
				PVector vecOldEndPos = m_avecPos[(((int) fOldPos + 1) % iMaxTrailPoints)].get();
				// Quiet bins take diagonal steps.
				m_avecPos[((int) m_fPos + 1) % iMaxTrailPoints] = GetNewPos(vecOldEndPos, fFreqValue < 0.10f);
			}
		}

		/**
		 * Returns a new point one step away within the plane of the trail's face. The face's own
		 * coordinate never changes, and clamping keeps the point inside the cube bounds.
		 */
		public PVector GetNewPos(PVector vecPos, boolean bBiasTowardsEdge) {
			PVector vecNewPos;

			// 0-3 step along one axis, 4-7 step diagonally
			int iDirSelect;
			if (bBiasTowardsEdge) {
				// random(4) cast to int gives 0..3, shifted to the diagonal cases 4..7.
				iDirSelect = ((int) random(4)) + 4;
			} else {
				iDirSelect = ((int) random(4)) + 0;
			}
			vecNewPos = vecPos.get();
			switch (m_iSide) {
			case 0:
				switch (iDirSelect) {
				case 0:
					vecNewPos.y += 1.0f;
					break;
				case 1:
					vecNewPos.z += 1.0f;
					break;
				case 2:
					vecNewPos.y += -1.0f;
					break;
				case 3:
					vecNewPos.z += -1.0f;
					break;

				case 4:
					vecNewPos.y += -1.0f;
					vecNewPos.z += -1.0f;
					break;
				case 5:
					vecNewPos.y += 1.0f;
					vecNewPos.z += -1.0f;
					break;

				case 6:
					vecNewPos.y += 1.0f;
					vecNewPos.z += 1.0f;
					break;
				case 7:
					vecNewPos.y += -1.0f;
					vecNewPos.z += 1.0f;
					break;
				}
				break;
			case 1:
				switch (iDirSelect) {
				case 0:
					vecNewPos.x += 1.0f;
					break;
				case 1:
					vecNewPos.z += 1.0f;
					break;
				case 2:
					vecNewPos.x += -1.0f;
					break;
				case 3:
					vecNewPos.z += -1.0f;
					break;

				case 4:
					vecNewPos.x += -1.0f;
					vecNewPos.z += -1.0f;
					break;
				case 5:
					vecNewPos.x += 1.0f;
					vecNewPos.z += -1.0f;
					break;

				case 6:
					vecNewPos.x += 1.0f;
					vecNewPos.z += 1.0f;
					break;
				case 7:
					vecNewPos.x += -1.0f;
					vecNewPos.z += 1.0f;
					break;
				}
				break;
			case 2:
				switch (iDirSelect) {
				case 0:
					vecNewPos.x += 1.0f;
					break;
				case 1:
					vecNewPos.y += 1.0f;
					break;
				case 2:
					vecNewPos.x += -1.0f;
					break;
				case 3:
					vecNewPos.y += -1.0f;
					break;

				case 4:
					vecNewPos.x += -1.0f;
					vecNewPos.y += -1.0f;
					break;
				case 5:
					vecNewPos.x += 1.0f;
					vecNewPos.y += -1.0f;
					break;

				case 6:
					vecNewPos.x += 1.0f;
					vecNewPos.y += 1.0f;
					break;
				case 7:
					vecNewPos.x += -1.0f;
					vecNewPos.y += 1.0f;
					break;
				}
				break;
			}

			// At an edge the step along that axis is lost; for example x = m_iCubeSize plus 1
			// stays at m_iCubeSize.
			vecNewPos.x = constrain(vecNewPos.x, -m_iCubeSize, m_iCubeSize);
			vecNewPos.y = constrain(vecNewPos.y, -m_iCubeSize, m_iCubeSize);
			vecNewPos.z = constrain(vecNewPos.z, -m_iCubeSize, m_iCubeSize);

			return vecNewPos;
		}

	}


	public static void main(String args[]) {
		// The class name tells PApplet which sketch to launch.
		PApplet.main(new String[] { "--bgcolor=#ECE9D8", "sketch_mar24a" });
	}
}
