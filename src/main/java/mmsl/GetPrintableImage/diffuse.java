/*
 * Turns ARGB pixels into a printable image in two passes. filterPixels quantises each pixel's
 * colour, or its luma, to the set number of levels with Floyd-Steinberg error diffusion, pushing
 * each rounding error onto neighbours not yet visited through spread. convertToPrint then packs
 * the black-and-white result into a 1-bit raster with whole bytes per row. The settings are plain
 * fields read on each call, so they must be set before filterPixels runs.
 */
package mmsl.GetPrintableImage;

/**
 * Floyd-Steinberg error diffusion to a few levels per channel, and packing of black-and-white
 * pixels into a 1-bit printer raster.
 */
public class diffuse {

	private boolean colorDither = true;
	/**
	 * Number of output values per channel. With the default of 2, each channel becomes 0 or 255,
	 * and convertToPrint tells these apart only by whether the value is 0.
	 */
	private int levels = 2;
	private int brightness = 0;

	public void setColorDither(boolean colorDither) {
		this.colorDither = colorDither;
	}

	public void setLevels(int levels) {
		this.levels = levels;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	/**
	 * Dithers the ARGB pixels (row after row) to the set levels, per channel in colour or on
	 * their luma in grey; brightness is added to each pixel before quantising. Alpha is kept.
	 */
	public int[] filterPixels(int width, int height, int[] argb) {
		int channels = colorDither ? 3 : 1;
		// Working values are floats so diffused error can push them below 0 or above 255 without
		// clipping. They are laid out pixel by pixel, with a pixel's channels next to each other.
		float[] values = new float[width * height * channels];
		for (int i = 0; i < width * height; i++) {
			int r = (argb[i] >> 16) & 0xFF, g = (argb[i] >> 8) & 0xFF, b = argb[i] & 0xFF;
			if (colorDither) {
				values[i * 3] = r + brightness;
				values[i * 3 + 1] = g + brightness;
				values[i * 3 + 2] = b + brightness;
			} else {
				// Grey mode keeps one value per pixel, the weighted luma; for example, pure red
				// gives 0.299 × 255 ≈ 76.
				values[i] = 0.299f * r + 0.587f * g + 0.114f * b + brightness;
			}
		}
		// Spacing of the output levels: 255 for 2 levels, 127.5 for 3.
		float step = 255f / (levels - 1);
		int[] out = new int[width * height];
		int[] q = new int[channels];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = y * width + x;
				for (int c = 0; c < channels; c++) {
					// The clamp is used only to choose the level; the error below is taken from
					// the unclamped value, so an excess beyond 0 or 255 still spreads on.
					float old = Math.max(0, Math.min(255, values[i * channels + c]));
					// For example, 128 with step 255: 128/255 ≈ 0.50 rounds to 1, giving 255 and
					// an error of −127 to spread.
					q[c] = Math.round(Math.round(old / step) * step);
					float error = values[i * channels + c] - q[c];
					// The Floyd-Steinberg weights of 7, 3, 5 and 1 sixteenths go right,
					// below-left, below and below-right, so pixels already visited are never
					// changed.
					spread(values, width, height, channels, x + 1, y, c, error * 7 / 16);
					spread(values, width, height, channels, x - 1, y + 1, c, error * 3 / 16);
					spread(values, width, height, channels, x, y + 1, c, error * 5 / 16);
					spread(values, width, height, channels, x + 1, y + 1, c, error / 16);
				}
				int alpha = argb[i] & 0xFF000000;
				// Grey mode writes its one level to red, green and blue alike; the input's alpha
				// is kept in both modes.
				out[i] = colorDither ? alpha | (q[0] << 16) | (q[1] << 8) | q[2]
						: alpha | (q[0] << 16) | (q[0] << 8) | q[0];
			}
		}
		return out;
	}

	private static void spread(float[] values, int width, int height, int channels, int x, int y, int c,
			float error) {
		// Neighbours outside the image are skipped and their share of the error is dropped. y is
		// never above the current row, so no lower bound on y is checked.
		if (x >= 0 && x < width && y < height) {
			values[(y * width + x) * channels + c] += error;
		}
	}

	/**
	 * Packs 0 (black) / 255 (white) values into rows of ceil(width / 8) bytes, most significant
	 * bit first, a set bit for black; padding bits stay clear.
	 */
	public int[] convertToPrint(int[] grey, int width, int height) {
		// (width + 7) / 8 rounds up: width 10 gives 2 bytes per row, with 6 padding bits.
		int rowBytes = (width + 7) / 8;
		int[] raster = new int[rowBytes * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (grey[y * width + x] == 0) {
					// x / 8 picks the byte and 0x80 >> (x % 8) picks the bit from the left; for
					// example, x = 9 sets 0x40 in the second byte. Any value other than 0 counts
					// as white.
					raster[y * rowBytes + x / 8] |= 0x80 >> (x % 8);
				}
			}
		}
		return raster;
	}
}
