package com.belsatro.jadice.document.util;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.activation.MimeType;
import javax.activation.MimeTypeParameterList;
import javax.activation.MimeTypeParseException;

/**
 * <p>
 * An immutable {@link MimeType}
 * </p>
 * 
 */
public class ImmutableMimeType extends MimeType {

	/**
	 * Extends the {@link MimeTypeParameterList} by disabling set() and remove() for outside.
	 * 
	 */
	private static class ImmutableMimeTypeParameterList extends MimeTypeParameterList {

		/**
		 * @param list
		 *           the parameter list to back this objects behavior
		 */
		public ImmutableMimeTypeParameterList(final MimeTypeParameterList list) {

      // create a copy of the parameters to ensure the immutability of those
      final Enumeration names = list.getNames();
      // Copies the entries with super.set, because this class's own set always throws.
      while (names.hasMoreElements()) {
        final String name = (String) names.nextElement();
        super.set(name, list.get(name));
      }
		}

		/**
		 * UnsupportedOperationException
		 * 
		 * @see javax.activation.MimeTypeParameterList#set(java.lang.String, java.lang.String)
		 */
		@Override
		public void set(final String name, final String value) {
			throw new UnsupportedOperationException("This MimeType is immutable");
		}

		/**
		 * @see javax.activation.MimeTypeParameterList#remove(java.lang.String)
		 */
		@Override
		public void remove(final String name) {
			throw new UnsupportedOperationException("This MimeType is immutable");
		}
	}

	/**
	 * Creates an ImmutableMimeType for the given primary and subtype
	 * 
	 * @param primary
	 *           the primary type
	 * @param subType
	 *           the subtype
	 */
	public ImmutableMimeType(final String primary, final String subType) {

		try {
			// Uses the superclass setters because the overrides below always throw. Parse errors
			// are rethrown as IllegalArgumentException, so callers need not handle a checked
			// exception.
			super.setPrimaryType(primary);
			super.setSubType(subType);
		} catch (final MimeTypeParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Creates an ImmutableMimeType for the given mimetype
	 * 
	 * @param mimeType
	 *           the string representation of a {@link MimeType}
	 */
	public ImmutableMimeType(final String mimeType) {
		try {
			parse(mimeType);
		} catch (final MimeTypeParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Creates an ImmutableMimeType for the given primary subtype and parameter list
	 * 
	 * @param primary
	 *           the primary type
	 * @param subType
	 *           the subtype
	 * @param parameters
	 *           the parameters (String name -> String value)
	 */
	public ImmutableMimeType(final String primary, final String subType, final Map<String, String> parameters) {
		this(primary, subType);

		// super.getParameters() reaches the list held by the superclass. This class's
		// getParameters returns a copy whose set throws.
		final MimeTypeParameterList parameterList = super.getParameters();
		for (final Map.Entry<String, String> entry : parameters.entrySet()) {
			parameterList.set(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Creates an ImmutableMimeType for the given mimetype and parameter list
	 * 
	 * @param mimeType
	 *           the string representation of a {@link MimeType}
	 * @param parameters
	 *           the parameters (String name -> String value)
	 */
	public ImmutableMimeType(final String mimeType, final Map<String, String> parameters) {
		this(mimeType);

		final MimeTypeParameterList parameterList = super.getParameters();
		for (final Map.Entry<String, String> entry : parameters.entrySet()) {
			parameterList.set(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Parses the MimeType and stores the results via the superclass setters for primary type, sub type and parameters.
	 * 
	 * @param mimeType
	 *           the string representation of a {@link MimeType}
	 * @throws MimeTypeParseException
	 *            if no sub type can be found
	 */
	private void parse(final String mimeType) throws MimeTypeParseException {
		int slashIndex = mimeType.indexOf('/');
		int semiIndex = mimeType.indexOf(';');

		// Both cases without a slash fail, because a slash is required to find a sub type.
		if ((slashIndex < 0) && (semiIndex < 0)) {
			// neither slash nor semicolon found
			throw new MimeTypeParseException("Unable to find a sub type.");
		} else if ((slashIndex < 0) && (semiIndex >= 0)) {
			// Found a semicolon but no slash
			throw new MimeTypeParseException("Unable to find a sub type.");
		} else if ((slashIndex >= 0) && (semiIndex < 0)) {
			// Found a slash but no semicolon
			super.setPrimaryType(mimeType.substring(0, slashIndex).trim().toLowerCase(Locale.ENGLISH));
			// Without parameters, everything after the slash is the sub type, so "Text/Plain "
			// gives text and plain. Locale.ENGLISH keeps the lower-casing independent of the
			// default locale.
			super.setSubType(mimeType.substring(slashIndex + 1).trim().toLowerCase(Locale.ENGLISH));
		} else if (slashIndex < semiIndex) {
			// Found a slash before the semicolon
			super.setPrimaryType(mimeType.substring(0, slashIndex).trim().toLowerCase(Locale.ENGLISH));
			super.setSubType(mimeType.substring(slashIndex + 1, semiIndex).trim().toLowerCase(Locale.ENGLISH));

			// Parameters are parsed from the semicolon on, so "text/plain; charset=UTF-8" yields
			// charset=UTF-8.
			MimeTypeParameterList parameters = new MimeTypeParameterList(mimeType.substring(semiIndex));
			MimeTypeParameterList params = super.getParameters();
			Enumeration names = parameters.getNames();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				params.set(name, parameters.get(name));
			}
		} else {
			// A semicolon before the slash, as in "text;a=b/c", is rejected.
			throw new MimeTypeParseException("Unable to find a sub type.");
		}
	}

	@Override
	public void setPrimaryType(final String primary) throws MimeTypeParseException {
		// Every mutator throws, so the type is fixed once constructed.
		throw new UnsupportedOperationException("This MimeType is immutable");
	}

	@Override
	public void setSubType(final String subType) throws MimeTypeParseException {
		throw new UnsupportedOperationException("This MimeType is immutable");
	}

	@Override
	public void setParameter(final String name, final String value) {
		throw new UnsupportedOperationException("This MimeType is immutable");
	}

	@Override
	public void removeParameter(final String name) {
		throw new UnsupportedOperationException("This MimeType is immutable");
	}

	@Override
	public MimeTypeParameterList getParameters() {
		// Returns a fresh read-only copy on every call, so callers cannot change the stored
		// parameters through it.
		return new ImmutableMimeTypeParameterList(super.getParameters());
	}
}
