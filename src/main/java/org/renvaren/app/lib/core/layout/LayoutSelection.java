package org.renvaren.app.lib.core.layout;

import java.util.ArrayList;
import java.util.Objects;

import org.renvaren.app.lib.common.model.PropertySet;
import org.renvaren.app.lib.common.model.Setting;
import org.renvaren.app.lib.scripture.layout.LayoutCollectionType;

/**
 * The layout of one mode: whether it is enabled, the book collections it shows (by id) and its
 * features.
 */
public class LayoutSelection
{
	private boolean enabled = false;
	private final CollectionList collections = new CollectionList();
	private final PropertySet features = new PropertySet();

	public LayoutSelection()
	{
	}

	/**
	 * A copy with its own collection list and features.
	 */
	public LayoutSelection(LayoutSelection other)
	{
		enabled = other.enabled;
		for (Entry entry : other.collections)
		{
			// New entries in this selection's own list; later changes to either list don't reach
			// the other.
			collections.add(entry.getType(), entry.getId());
		}
		for (Setting setting : other.features)
		{
			// Copied by name and value into new settings, so setValue on one copy leaves the other
			// alone.
			features.put(setting.getName(), setting.getValue());
		}
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean hasCollections()
	{
		return !collections.isEmpty();
	}

	public CollectionList getCollections()
	{
		return collections;
	}

	public PropertySet getFeatures()
	{
		return features;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof LayoutSelection))
			return false;
		LayoutSelection other = (LayoutSelection) obj;
		// Order-sensitive: the same collections or features in another order make selections
		// unequal; features compare by name and value.
		return enabled == other.enabled && collections.equals(other.collections) && features.equals(other.features);
	}

	@Override
	public int hashCode()
	{
		// Uses the same fields as equals, so equal selections hash alike.
		return Objects.hash(enabled, collections, features);
	}

	/**
	 * The book collections of a layout, in order.
	 */
	public static class CollectionList extends ArrayList<Entry>
	{
		private static final long serialVersionUID = 1L;

		public void add(LayoutCollectionType type, String id)
		{
			add(new Entry(type, id));
		}

		/**
		 * Adds a main collection.
		 */
		public void addId(String id)
		{
			add(LayoutCollectionType.MAIN, id);
		}
	}

	/**
	 * One book collection of a layout: its id and its role.
	 */
	public static class Entry
	{
		private final LayoutCollectionType type;
		private final String id;

		public Entry(LayoutCollectionType type, String id)
		{
			this.type = type;
			this.id = id;
		}

		public LayoutCollectionType getType()
		{
			return type;
		}

		public String getId()
		{
			return id;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof Entry))
				return false;
			Entry other = (Entry) obj;
			// The same id with another type is a different entry.
			return type == other.type && Objects.equals(id, other.id);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(type, id);
		}
	}
}
