// Stand-in for a sound device, for machines that have none (no /dev/snd): pom.xml's "no-sound-device"
// profile puts it on the class path there. Its one mixer hands out a SourceDataLine that takes the
// bytes written at the real-time pace of their format and discards them, so Minim can load, play and
// loop a track without a sound card.
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Offers one mixer whose only source line paces written audio to real time and then discards it,
 * unlike a real device line, which sends it to the sound hardware.
 */
public class SilentMixerProvider extends MixerProvider {

	static final Mixer.Info m_info = new Mixer.Info("Silent", "stubs", "discards what is played", "1") {};
	static final Line.Info m_lineInfo = new Line.Info(SourceDataLine.class);

	public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] { m_info }; }
	public Mixer getMixer(Mixer.Info info) { if (info != m_info) throw new IllegalArgumentException(); return new SilentMixer(); }

	// What both lines lack: controls and listeners.
	abstract static class PlainLine implements Line {
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type type) { return false; }
		public Control getControl(Control.Type type) { throw new IllegalArgumentException(); }
		public void addLineListener(LineListener listener) {}
		public void removeLineListener(LineListener listener) {}
	}

	static class SilentMixer extends PlainLine implements Mixer {
		public Mixer.Info getMixerInfo() { return m_info; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] { m_lineInfo }; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		public boolean isLineSupported(Line.Info info) { return info.getLineClass() == SourceDataLine.class; }
		public Line getLine(Line.Info info) { if (!isLineSupported(info)) throw new IllegalArgumentException(); return new SilentLine(); }
		public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] aLines, boolean bMaintainSync) { throw new IllegalArgumentException(); }
		public void unsynchronize(Line[] aLines) { throw new IllegalArgumentException(); }
		public boolean isSynchronizationSupported(Line[] aLines, boolean bMaintainSync) { return false; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		public void open() {}
		public void close() {}
		public boolean isOpen() { return true; }
	}

	static class SilentLine extends PlainLine implements SourceDataLine {
		AudioFormat m_format = new AudioFormat(44100, 16, 2, true, false);
		int m_iBufferSize;
		boolean m_bOpen;
		boolean m_bRunning;
		long m_lFrames;
		long m_lStartNanos;

		public void open(AudioFormat format, int iBufferSize) { m_format = format; m_iBufferSize = iBufferSize; m_bOpen = true; m_lFrames = 0; m_lStartNanos = System.nanoTime(); }
		public void open(AudioFormat format) { open(format, (int) format.getFrameRate() * format.getFrameSize() / 2); }
		public void open() { open(m_format); }

		// Waits until the frames written so far would have played, then drops them.
		public int write(byte[] ab, int iOff, int iLen) {
			// This pacing runs whether or not start was called, whereas a real line that has not
			// been started blocks once its buffer fills.
			m_lFrames += iLen / m_format.getFrameSize();
			long lWait = m_lStartNanos + (long) (m_lFrames * 1e9 / m_format.getFrameRate()) - System.nanoTime();
			if (lWait > 0) {
				try {
					Thread.sleep(lWait / 1000000, (int) (lWait % 1000000));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			return iLen;
		}

		public void drain() {}
		public void flush() {}
		public void start() { m_bRunning = true; }
		public void stop() { m_bRunning = false; }
		public boolean isRunning() { return m_bRunning; }
		public boolean isActive() { return m_bRunning; }
		public AudioFormat getFormat() { return m_format; }
		public int getBufferSize() { return m_iBufferSize; }
		/**
		 * Always reports the whole buffer as free, where a real line reports only the space that
		 * writes have not yet filled.
		 */
		public int available() { return m_iBufferSize; }
		public int getFramePosition() { return (int) m_lFrames; }
		public long getLongFramePosition() { return m_lFrames; }
		public long getMicrosecondPosition() { return (long) (m_lFrames * 1e6 / m_format.getFrameRate()); }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, m_format); }
		public void close() { m_bOpen = false; m_bRunning = false; }
		public boolean isOpen() { return m_bOpen; }
	}
}
