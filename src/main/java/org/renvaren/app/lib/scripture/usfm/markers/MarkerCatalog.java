package org.renvaren.app.lib.scripture.usfm.markers;

import java.util.EnumSet;

/**
 * A marker: its name, type and flags.
 */
public class MarkerCatalog
{
	private final String name;
	private final MarkerType type;
	private EnumSet<MarkerFlag> flags = EnumSet.noneOf(MarkerFlag.class);

	public MarkerCatalog(String name, MarkerType type)
	{
		this.name = name;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public MarkerType getType()
	{
		return type;
	}

	public void setProperties(EnumSet<MarkerFlag> flags)
	{
		// The set is stored as given, not copied. getFlags hands out copies, so changing those
		// leaves the marker's flags alone.
		this.flags = flags;
	}

	/**
	 * The flags of a marker; an empty set for null.
	 */
	public static EnumSet<MarkerFlag> getFlags(MarkerCatalog marker)
	{
		// The EnumSet overload of copyOf accepts an empty set, so a marker without flags works
		// here.
		return (marker != null) ? EnumSet.copyOf(marker.flags) : EnumSet.noneOf(MarkerFlag.class);
	}

	/**
	 * True for a marker that starts a paragraph, a poetry line or a list line.
	 */
	public static boolean isParagraph(MarkerCatalog marker)
	{
		EnumSet<MarkerFlag> flags = getFlags(marker);
		// LIST_ITEM markers are not counted as paragraphs.
		return flags.contains(MarkerFlag.PARAGRAPH) || flags.contains(MarkerFlag.POETRY) || flags.contains(MarkerFlag.LIST);
	}
}
