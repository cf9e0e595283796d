package MilaRa;

/**
 * An RGB colour, in place of java.awt.Color, which Android does not have.
 */
public class Color {
	private int red = 0;
	private int green = 0;
	private int blue = 0;

	public Color(int red, int green, int blue) {
		this.red = red & 0xFF;
		this.green = green & 0xFF;
		this.blue = blue & 0xFF;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	/**
	 * Reads "#RRGGBB", "0xRRGGBB" or a decimal number.
	 */
	public static Color decode(String value) throws NumberFormatException {
		int rgb = Integer.decode(value);
		return new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
	}
}
