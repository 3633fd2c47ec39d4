package org.renvaren.app.lib.scripture.usfm.markers;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * The markers of an app, in order.
 */
public class MarkerTable extends ArrayList<MarkerCatalog>
{
	private static final long serialVersionUID = 1L;

	/**
	 * A table of the standard USFM line markers; the app definition's markers are added after them.
	 */
	public MarkerTable()
	{
		// Standard markers go in first, so app markers added later are found before them, since
		// get() searches from the end.
		addStandard(EnumSet.of(MarkerFlag.VERSE_NUMBER), "v");
		addStandard(EnumSet.of(MarkerFlag.PARAGRAPH), "p", "m", "pi", "pi1", "pi2", "pi3", "mi", "nb", "pc", "pr",
				"pm", "pmo", "pmc", "pmr", "cls", "d", "ip", "im", "ipi", "imi", "ipr", "ie");
		addStandard(EnumSet.of(MarkerFlag.POETRY), "q", "q1", "q2", "q3", "q4", "qr", "qc", "qa", "qm", "qm1", "qm2",
				"qm3", "qd", "iq", "iq1", "iq2", "iq3");
		addStandard(EnumSet.of(MarkerFlag.LIST), "li", "li1", "li2", "li3", "li4", "lh", "lf", "lim", "io", "io1",
				"io2", "io3");
		addStandard(EnumSet.of(MarkerFlag.LIST_ITEM), "zoli1", "zoli2", "zoli3", "zuli1", "zuli2", "zuli3");
		addStandard(EnumSet.of(MarkerFlag.SECTION_HEADING), "s", "s1", "s2", "s3", "s4", "ms", "ms1", "ms2", "ms3",
				"sp", "is", "is1", "is2", "iot");
		// These three are both headings and references, so a check for either flag matches them.
		addStandard(EnumSet.of(MarkerFlag.SECTION_HEADING, MarkerFlag.REFERENCE), "r", "sr", "mr");
		addStandard(EnumSet.of(MarkerFlag.MAJOR_TITLE), "mt", "mt1", "mt2", "mt3", "mt4", "mte", "mte1", "mte2",
				"imt", "imt1", "imt2", "imte");
		addStandard(EnumSet.of(MarkerFlag.BLANK_LINE), "b", "ib");
		addStandard(EnumSet.of(MarkerFlag.TABLE), "tr");
		addStandard(EnumSet.of(MarkerFlag.HORIZONTAL_LINE), "pb");
		addStandard(EnumSet.of(MarkerFlag.INVISIBLE), "rem", "sts", "restore");
	}

	private void addStandard(EnumSet<MarkerFlag> flags, String... names)
	{
		for (String name : names)
			add(name, MarkerType.PARAGRAPH_STYLE).setProperties(EnumSet.copyOf(flags));
	}

	/**
	 * The flags of the marker with this name; an empty set when there is none.
	 */
	public EnumSet<MarkerFlag> getFlags(String name)
	{
		// An unknown or null name gives an empty set, not null.
		return MarkerCatalog.getFlags(get(name));
	}

	/**
	 * Adds a marker and returns it.
	 */
	public MarkerCatalog add(String name, MarkerType type)
	{
		MarkerCatalog marker = new MarkerCatalog(name, type);
		add(marker);
		return marker;
	}

	/**
	 * The marker with this name, or null; the one added last wins, so an app's own marker stands
	 * before a standard one of the same name.
	 */
	public MarkerCatalog get(String name)
	{
		// The search runs from the last marker back, so a later marker shadows an earlier one with
		// the same name.
		for (int i = size() - 1; i >= 0; i--)
		{
			// A null name matches no marker, so get(null) returns null.
			if (name != null && name.equals(get(i).getName()))
				return get(i);
		}
		return null;
	}
}
