/*
 * Toggles whether annotations of chosen types are rendered. The comma-separated type names are
 * matched against the type provider of the first embedded annotation segment on the current page,
 * and "*" stands for every type that provider offers. isSelected is true only when rendering is
 * enabled for all matched types. Executing flips that combined state and writes it to each matched
 * type.
 */
package com.belsatro.jadice.swing.annotation.commands;

import com.belsatro.jadice.annotation.AnnotationRenderSettings;
import com.belsatro.jadice.annotation.embedded.internal.EmbeddedAnnotationPageSegment;
import com.belsatro.jadice.annotation.internal.AnnotationTypeProvider;
import com.belsatro.jadice.annotation.profiles.AnnotationType;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.action.injection.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class EmbeddedAnnotationVisibilityCommand extends
		AbstractAnnotationCommand {

	private static final Logger log = LoggerFactory
			.getLogger(EmbeddedAnnotationVisibilityCommand.class);

	/**
	 * Stays null until setTypeNames is called; until then no types are matched.
	 */
	private String[] typeNames;

	protected Collection<AnnotationType> getAnnotationTypes() {
		final List<AnnotationType> annotationTypes = new ArrayList<AnnotationType>();
		final AnnotationTypeProvider annotationTypeProvider = getAnnotationTypeProvider();
		if (typeNames == null || annotationTypeProvider == null) {
			return annotationTypes;
		}
		for (String typeName : typeNames) {
			// "*" adds every provider type, so a list such as "*, Note" holds Note twice; this is
			// harmless because both the check and the toggle give the same answer for each entry.
			if (!typeName.equals("*")) {
				AnnotationType annoType = null;
				for (AnnotationType type : annotationTypeProvider
						.getAnnotationTypes()) {
					if (typeName.equals(type.getName())) {
						annoType = type;
						break;
					}
				}
				// An unknown name is logged and skipped, and the others still apply; the warning
				// prints the whole parameter, not just the name that failed.
				if (annoType == null) {
					if (log.isWarnEnabled()) {
						log.warn("Invalid annotation type "
								+ Arrays.toString(typeNames)
								+ ". No annotation creation provided.");
					}
				} else {
					annotationTypes.add(annoType);
				}
			} else {
				annotationTypes.addAll(annotationTypeProvider
						.getAnnotationTypes());
			}
		}
		return annotationTypes;
	}

	private AnnotationTypeProvider getAnnotationTypeProvider() {
		final Page currentPage = getPageView().getCurrentPage();
		if (currentPage != null) {
			AnnotationTypeProvider annotationTypeProvider = null;
			// Only the first embedded annotation segment counts; a page without one yields null,
			// and then no types are matched.
			next: for (PageSegment segment : currentPage.getPageSegments()) {
				if (segment instanceof EmbeddedAnnotationPageSegment) {
					annotationTypeProvider = ((EmbeddedAnnotationPageSegment) segment)
							.getAnnotationTypeProvider();
					break next;
				}
			}
			return annotationTypeProvider;
		}
		return null;
	}

	@Override
	protected void execute() {
		toogleAnnotationVisibility();
	}

	@Override
	public boolean isSelected() {
		final AnnotationRenderSettings annoRenderSettings = getAnnoRenderSettings();
		if (annoRenderSettings == null) {
			return true;
		}
		// If A is enabled and B is disabled, the result is false; with no matched types it stays
		// true.
		boolean selected = true;		
		for (AnnotationType annoType : getAnnotationTypes()) {
			selected&=annoRenderSettings.isAnnotationRenderingEnabled(annoType);

		}
		return selected;
	}

	protected void toogleAnnotationVisibility() {
		// The negated combined state makes a mixed state turn all types on; in the A and B example
		// both become enabled.
		final boolean isSelected = !isSelected(); // Get new value
		final AnnotationRenderSettings annoRenderSettings = getAnnoRenderSettings();
		for (AnnotationType annoType : getAnnotationTypes()) {
			annoRenderSettings.setAnnotationRenderingEnabled(
					annoType, isSelected);

		}
	}

	@Override
	protected boolean canExecute() {
		if (!super.canExecute()) {
			return false;
		}
		return true;
	}

	@Parameter(name = "annotationTypes")
	public void setTypeNames(final String typeNames) {
		// Whitespace around commas is dropped, so "Note , Text" becomes ["Note", "Text"], but
		// leading or trailing spaces of the whole string are kept.
		this.typeNames = typeNames.split("\\s*,\\s*");
	}
}
