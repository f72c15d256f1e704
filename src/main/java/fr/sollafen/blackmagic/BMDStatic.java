package fr.sollafen.blackmagic;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Constants of the ATEM switcher: its source ids, and its still image format.
 */
public class BMDStatic {

	/** Video source ids */
	public static class VideoSrc {
		public static final int BLACK = 0;
		public static final int Input_1 = 1, Input_2 = 2, Input_3 = 3, Input_4 = 4, Input_5 = 5, Input_6 = 6, Input_7 = 7, Input_8 = 8;
		public static final int Input_20 = 20;
		public static final int Media_Player_1 = 3010;
		public static final int Super_Source = 6000;
		public static final int Auxilary_1 = 8001;
		public static final int ME_1_Prog = 10010;
		public static final int ME_2_Prog = 10020;
	}

	/** Audio source ids */
	public static class AudioSrc {
		public static final int Input_10 = 10;
		public static final int XLR = 1001, AES_EBU = 1101, RCA = 1201, MP1 = 2001, MP2 = 2002;

		/** Every audio source: the inputs, then XLR, AES/EBU, RCA and the two media players */
		public static int[] getAudioSrc() {
			int[] sources = new int[20 + 5];
			for (int i = 0; i < 20; i++) {
				sources[i] = i + 1;
			}
			System.arraycopy(new int[] { XLR, AES_EBU, RCA, MP1, MP2 }, 0, sources, 20, 5);
			return sources;
		}
	}

	/**
	 * The image scaled to width x height in the switcher's still format: 10-bit YCbCr 4:2:2 (BT.709, video range)
	 * with alpha, two pixels in two big-endian 32-bit words [A1 Cb Y1][A2 Cr Y2], width x height x 4 bytes.
	 */
	public static byte[] prepImageForSwitcher(BufferedImage image, int width, int height) {
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		byte[] out = new byte[width * height * 4];
		int o = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x + 1 < width; x += 2) {
				int p1 = scaled.getRGB(x, y), p2 = scaled.getRGB(x + 1, y);
				double[] c1 = ycbcr(p1), c2 = ycbcr(p2);
				int cb = (int) Math.round((c1[1] + c2[1]) / 2), cr = (int) Math.round((c1[2] + c2[2]) / 2);
				o = put(out, o, alpha(p1) << 20 | cb << 10 | (int) Math.round(c1[0]));
				o = put(out, o, alpha(p2) << 20 | cr << 10 | (int) Math.round(c2[0]));
			}
		}
		return out;
	}

	private static int alpha(int argb) {
		return 64 + (int) Math.round((argb >>> 24) * 876 / 255.0);
	}

	/** BT.709: Y 64-940, Cb and Cr 64-960 around 512 */
	private static double[] ycbcr(int argb) {
		double r = (argb >> 16 & 0xff) / 255.0, g = (argb >> 8 & 0xff) / 255.0, b = (argb & 0xff) / 255.0;
		double yl = 0.2126 * r + 0.7152 * g + 0.0722 * b;
		return new double[] { 64 + 876 * yl, 512 + 896 * (b - yl) / 1.8556, 512 + 896 * (r - yl) / 1.5748 };
	}

	private static int put(byte[] out, int o, int word) {
		out[o] = (byte) (word >> 24);
		out[o + 1] = (byte) (word >> 16);
		out[o + 2] = (byte) (word >> 8);
		out[o + 3] = (byte) word;
		return o + 4;
	}
}
