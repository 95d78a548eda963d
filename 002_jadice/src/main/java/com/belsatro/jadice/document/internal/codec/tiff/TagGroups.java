/*
 * Builds, once when the class loads, a per-group index of TIFF tags and answers lookups from it.
 * For each TagGroup, the static initializer reflectively calls the no-argument values() of the
 * group's tag enum class. Tags carrying the synthetic code go into a list, and all other tags go
 * into a table keyed by their code. lookupTag reads that table and falls back to a placeholder for
 * codes the group does not define. getSyntheticTags returns the group's list.
 */
package com.belsatro.jadice.document.internal.codec.tiff;

import com.belsatro.util.base.collections.IntHashtable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagGroups {

	/**
	 * Holds one group's code-to-tag table and its read-only list of synthetic tags.
	 */
	private static final class Data {
		private final IntHashtable<Tag> tagMap;
		private final List<Tag> syntheticTags;

		public Data(final IntHashtable<Tag> tagMap, final List<Tag> syntheticTags) {
			super();

			this.tagMap = tagMap;
			this.syntheticTags = syntheticTags;
		}

		public List<Tag> getSyntheticTags() {
			return syntheticTags;
		}

		public IntHashtable<Tag> getTagMap() {
			return tagMap;
		}
	}

	/**
	 * Placeholder tag for codes that are not known within a tag group.
	 */
	private static class UnknownTag implements Tag {
		/**
		 * Stands in for a code with no known tag: it allows no field types, has a null handler and
		 * ordinal 0, and does not override equals.
		 */
		private final int code;

		public UnknownTag(final int code) {
			this.code = code;
		}

		/** {@inheritDoc} */
		@Override
		public Field.FieldType[] getAllowedTypes() {
			return new Field.FieldType[0];
		}

		/** {@inheritDoc} */
		@Override
		public int getCode() {
			return this.code;
		}

		/** {@inheritDoc} */
		@Override
		public FieldHandler getHandler() {
			return null;
		}

		/** {@inheritDoc} */
		@Override
		public String name() {
			return "-UNKNOWN-";
		}

		/** {@inheritDoc} */
		@Override
		public int ordinal() {
			return 0;
		}

		@Override
		public String toString() {
			return name();
		}
	}

	/**
	 * Filled only by the static initializer below and only read afterwards; it has one entry for
	 * every TagGroup value.
	 */
	private static final Map<TagGroup, Data> DATA = new HashMap<>();

	static {
		for (final TagGroup group : TagGroup.values()) {
			final IntHashtable<Tag> tagTable = new IntHashtable<>();
			final List<Tag> syntheticTags = new ArrayList<>();

			final Class<?> groupEnumClass = group.getTagEnumClass();
			try {
				Method method = groupEnumClass.getMethod("values", (Class[]) null);
				for (final Tag tag : (Tag[]) method.invoke(null, (Object[]) null)) {
					// tags with code -1 are synthetic
					if (tag.getCode() == Tag.SYNTHETIC) {
						syntheticTags.add(tag);
					} else {
						// put returns the tag already stored under that code, so a non-null result
						// means two tags in the group share a code.
						final Tag prev = tagTable.put(tag.getCode(), tag);
						if (prev != null) {
							// This exception is caught below and rethrown as a RuntimeException,
							// which makes class initialization fail.
							throw new IllegalArgumentException(
									"duplicate entry in group: " + group + ": " + tag.name() + " (0x" + Integer.toHexString(tag.getCode())
											+ ")");
						}
					}
				}
			} catch (final Exception e) {
				throw new RuntimeException("Can't init Tag enum class for " + group.name(), e);
			}
			// Wrapping a copy keeps callers from changing the stored list.
			List<Tag> tags = Collections.unmodifiableList(new ArrayList<Tag>(syntheticTags));

			DATA.put(group, new Data(tagTable, tags));
		}
	}

	public static List<Tag> getSyntheticTags(final TagGroup tagGroup) {
		if (tagGroup == null)
			throw new IllegalArgumentException("tagGroup must not be null");

		return DATA.get(tagGroup).getSyntheticTags();
	}

	public static Tag lookupTag(final TagGroup tagGroup, final int tagCode) {
		if (tagGroup == null)
			throw new IllegalArgumentException("tagGroup must not be null");

		final Tag found = DATA.get(tagGroup).getTagMap().get(tagCode);
		// A new placeholder is created on each miss, so two misses for the same code return
		// distinct, unequal objects.
		return (found != null) ? found : new UnknownTag(tagCode);
	}
}
