import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PVector;

// Runs the sketch as main does, twice at once: with a 1 s audible track in its sketch folder, and
// with no track there, so that the silent placeholder shipped on the class path plays.
class sketch_mar24aTest {

	static Probe m_audible;
	static Probe m_silent;

	// Reads the running sketch on its own thread, after each frame is drawn.
	public static class Probe {
		sketch_mar24a m_sketch = new sketch_mar24a();
		CountDownLatch m_latch = new CountDownLatch(1);
		int m_iFrames;
		int m_iLitPixels;
		float m_afLastPos[];
		int m_iNewPoints;
		String m_sBadStep;

		Probe(String sSketchPath) {
			m_sketch.registerMethod("post", this);
			PApplet.runSketch(new String[] { "--sketch-path=" + sSketchPath, "sketch_mar24a" }, m_sketch);
		}

		public void post() {
			CheckNewPoints();
			if (++m_iFrames == 90) {
				m_sketch.loadPixels();
				for (int iPixel : m_sketch.pixels) {
					if ((iPixel & 0xFFFFFF) != 0) {
						++m_iLitPixels;
					}
				}
				m_latch.countDown();
			}
		}

		// Where a head passed a whole slot, the point added one slot ahead of it must be one step
		// (or, clamped at an edge, no step) on the same face from the point behind it.
		void CheckNewPoints() {
			sketch_mar24a.Trail aTrails[] = m_sketch.aTrails;
			if (m_afLastPos != null) {
				for (int i = 0; i < aTrails.length; ++i) {
					sketch_mar24a.Trail trail = aTrails[i];
					if ((int) m_afLastPos[i] != (int) trail.m_fPos) {
						int iHead = (int) trail.m_fPos;
						PVector vecNew = trail.m_avecPos[(iHead + 1) % trail.m_avecPos.length];
						PVector vecBehind = trail.m_avecPos[iHead];
						float afDelta[] = PVector.sub(vecNew, vecBehind).array();
						for (int iAxis = 0; iAxis < 3; ++iAxis) {
							float fLimit = iAxis == trail.m_iSide ? 0 : 1;
							if (Math.abs(afDelta[iAxis]) > fLimit) {
								m_sBadStep = vecBehind + " -> " + vecNew;
							}
						}
						++m_iNewPoints;
					}
				}
			}
			m_afLastPos = new float[aTrails.length];
			for (int i = 0; i < aTrails.length; ++i) {
				m_afLastPos[i] = aTrails[i].m_fPos;
			}
		}
	}

	@BeforeAll
	static void Start() throws Exception {
		m_audible = new Probe(new File("target/test-classes/audible").getAbsolutePath());
		m_silent = new Probe(Files.createTempDirectory("sketch").toString());
		assertTrue(m_audible.m_latch.await(120, TimeUnit.SECONDS), "the audible sketch drew no 90 frames");
		assertTrue(m_silent.m_latch.await(120, TimeUnit.SECONDS), "the silent sketch drew no 90 frames");
	}

	@Test
	void startOpensA3DWindow() {
		sketch_mar24a sketch = m_audible.m_sketch;
		assertTrue(sketch.g.is3D());
		assertEquals(720, sketch.width);
		assertEquals(450, sketch.height);
	}

	@Test
	void musicLoopsTheTrack() throws Exception {
		// 90 frames take 3 s, and the track lasts 1 s: it plays still only if it loops.
		sketch_mar24a sketch = m_audible.m_sketch;
		assertTrue(sketch.audioPlayer.isLooping());
		assertTrue(sketch.audioPlayer.isPlaying());
		int iPosition = sketch.audioPlayer.position();
		Thread.sleep(100);
		assertNotEquals(iPosition, sketch.audioPlayer.position());
	}

	@Test
	void drawingLightsTrailsForTheMusicAndNothingForSilence() {
		float fMax = 0;
		for (float fValue : m_audible.m_sketch.afFreqValues) {
			fMax = Math.max(fMax, fValue);
		}
		assertTrue(fMax > 0);
		assertTrue(m_audible.m_iLitPixels > 1000, m_audible.m_iLitPixels + " pixels lit");
		assertEquals(0, m_silent.m_iLitPixels);
	}

	@Test
	void trailsStepOnTheirFaceInsideTheCube() {
		sketch_mar24a sketch = new sketch_mar24a();
		int iSize = 10;
		for (int iSide = 0; iSide < 3; ++iSide) {
			sketch_mar24a.Trail trail = sketch.new Trail(iSize);
			trail.m_iSide = iSide;
			float afCentre[] = new float[3];
			afCentre[iSide] = iSize;
			PVector vecCentre = new PVector(afCentre[0], afCentre[1], afCentre[2]);
			for (boolean bBiased : new boolean[] { false, true }) {
				for (int i = 0; i < 20; ++i) {
					float afDelta[] = PVector.sub(trail.GetNewPos(vecCentre.copy(), bBiased), vecCentre).array();
					assertEquals(0, afDelta[iSide]);
					assertEquals(bBiased ? 2 : 1, Math.abs(afDelta[0]) + Math.abs(afDelta[1]) + Math.abs(afDelta[2]));
				}
			}
			PVector vecPos = vecCentre;
			for (int i = 0; i < 2000; ++i) {
				vecPos = trail.GetNewPos(vecPos, i % 3 == 0);
				assertEquals(iSize, vecPos.array()[iSide]);
				for (float fCoord : vecPos.array()) {
					assertTrue(Math.abs(fCoord) <= iSize, "left the cube at " + vecPos);
				}
			}
		}
		assertTrue(m_audible.m_iNewPoints > 0);
		assertNull(m_audible.m_sBadStep);
	}
}
