package unnamed;

public final class Part {
	public final String name;
	public final String tag;
	public final int slot;
	public final int level;
	public final int count;
	public final byte flags;
	public int[] stats;

	public Part(String name, String tag, int level, int count) {
		this(name, tag, level, count, (byte)-1, (int[])null);
	}

	public Part(String name, String tag, int level, int count, byte flags, int[] data) {
		this.name = name;
		this.tag = tag;
		this.level = level;
		this.count = count;
		this.flags = flags;
		this.stats = data;
		// the numeric id is whatever follows the first underscore of the tag, if it parses
		int parsedId = Integer.MIN_VALUE;
		if(tag != null) {
			int separator;
			if(tag.length() > 0 && (separator = tag.indexOf("_")) >= 0) {
				String suffix = tag.substring(separator + 1);

				// A bad suffix is swallowed so construction never throws on tag content.
				try {
					parsedId = Integer.parseInt(suffix);
				} catch (NumberFormatException e) {
					;
				}
			}
		}

		this.slot = parsedId;
	}
}
