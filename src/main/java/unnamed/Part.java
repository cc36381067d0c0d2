/*
 * Holds a part's name, tag, price, weight, fit mask and an optional stats array, and derives a
 * numeric id from the tag's suffix.
 */
package unnamed;

public final class Part {
	public final String name;
	public final String tag;
	public final int id;
	public final int price;
	public final int weight;
	public final byte fitMask;
	public int[] stats;

	public Part(String name, String tag, int price, int weight) {
		// This short form uses fit mask -1 and no stats.
		this(name, tag, price, weight, (byte)-1, (int[])null);
	}

	public Part(String name, String tag, int price, int weight, byte fitMask, int[] stats) {
		this.name = name;
		this.tag = tag;
		this.price = price;
		this.weight = weight;
		this.fitMask = fitMask;
		this.stats = stats;
		// the numeric id is whatever follows the first underscore of the tag, if it parses
		int parsedId = Integer.MIN_VALUE;
		if(tag != null) {
			int separator;
			if(tag.length() > 0 && (separator = tag.indexOf("_")) >= 0) {
				String suffix = tag.substring(separator + 1);

				try {
					parsedId = Integer.parseInt(suffix);
				} catch (NumberFormatException e) {
					;
				}
			}
		}

		this.id = parsedId;
	}
}
