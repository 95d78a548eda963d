package com.belsatro.jadice.swing.commands;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.util.swing.action.injection.Parameter;

/**
 * Base class for all RenderControls based commands. Normally RenderControls
 * are document wide. For convenience this command allows a finer granularity
 * to support per page render settings, where the current page of the PageView
 * belonging to this command is taken into account.<br>
 * Namings: RenderControls == Document; PageRenderControls == Page
 * 
 * @see #setScope(Scope)
 */
public abstract  class AbstractDocumentCommand extends AbstractPageViewCommand {
	/**
	 * Describes the granularity of the application of this command. See the {@link #setScope(Scope)} 
	 * method for a description of the available values/effects.
	 */
	public enum Scope {
		/**
		 * Options will be applied page-wise (if the viewer at hand has a current page) and otherwise document wide. 
		 */
		PAGE,
		/**
		 * Options will be applied document wide only.
		 */
		DOCUMENT;
	}
	
	/**
	 * Defaults to DOCUMENT, so settings are document wide unless a scope is configured.
	 */
	private Scope scope = Scope.DOCUMENT;

	protected Document document;

	/**
	 * Indicates whether execute can be called. By default this command can only
	 * be executed if a {@link Document} is loaded into the {@link PageView}
	 */
	@Override
	protected boolean canExecute() {
		if (!super.canExecute()) {
			return false;
		}

		// The document field is refreshed on every call and holds the value from the most recent
		// check.
		document = getPageView().getDocument();
		return document != null;
	}

	/**
	 * <p>
	 * Adjust the scope of the application of this command. Valid values are:
	 * </p>
	 * <dl>
	 * <dt>DOCUMENT</dt>
	 * <dd>Options will be applied document wide only.</dd>
	 * <dt>PAGE</dt>
	 * <dd>Options will be applied page-wise unless there is no current page, than document wide application will be chosen.</dd>
	 * </dl> 
	 * @param scope the scope to apply
	 */
	@Parameter(optional=true)
	public void setScope (final Scope scope) {  
		this.scope = scope;
	}

	/**
	 * see {@link #setScope(Scope)}
	 *  
	 * @return the current scope
	 */
	public Scope getScope () {
		return scope;
	}
	
	/**
	 * Return the {@link RenderControls} for a PageView by the settings of {@link #setScope(Scope)}.
	 * 
	 * @param forceCreate whether page controls are to be created if missing
	 * 
	 * @return The RenderControls to apply the settings to.
	 */
	protected RenderControls getRenderControls (final boolean forceCreate) {
		// In PAGE scope this falls back to the document controls when the view has no current
		// page.
		if (getScope() == Scope.DOCUMENT || getPageView().getCurrentPage() == null) { 
		
			return getPageView().getDocumentControls();
		} else { // PAGE granularity
			// forceCreate is passed through; read-only callers pass false and check the result for
			// null, as RotateCommand does.
			return getPageView().getPageControls(getPageView().getCurrentPage(), forceCreate);	
		}
	}



}
