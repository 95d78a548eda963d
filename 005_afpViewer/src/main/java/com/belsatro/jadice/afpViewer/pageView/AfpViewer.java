/*
 * NetBeans top component that shows an AFPDataObject, built on the inherited ViewerTopComponent
 * behaviour and an AfpFileOpener bound to its page view. Its display name and tooltip come from
 * Bundle and are looked up once when the class loads. The component requires a license, is never
 * persisted, and points help at the afpViewer help id.
 */
package com.belsatro.jadice.afpViewer.pageView;

import com.belsatro.jadice.netbeans.filetypes.ViewerTopComponent;

import java.util.Properties;

import org.openide.util.HelpCtx;
import org.openide.windows.TopComponent;

/**
 * Top component which displays something.
 */
@TopComponent.Description(
		preferredID = "ViewerTopComponent",
		persistenceType = TopComponent.PERSISTENCE_NEVER
)
public final class AfpViewer extends ViewerTopComponent<AFPDataObject, AfpFileOpener> {
    private static final String DEFAULT_NAME = Bundle.CTL_ViewerTopComponent();
	
	private static final String DEFAULT_TOOLTIP = Bundle.HINT_ViewerTopComponent();
	 
	public AfpViewer() {
		super();
	}

	public AfpViewer( AFPDataObject afpDataobject ) {
		super( afpDataobject );
	}

	@Override
	protected boolean needsLicense() {
		return true;
	}

	@Override
	protected String getDefaultName() {
		return DEFAULT_NAME;
	}

	@Override
	protected String getDefaultTooltip() {
		return DEFAULT_TOOLTIP;
	}

	/**
	 * Each call builds a new opener on the current page view. That opener then sets documents on
	 * this component's view.
	 */
	@Override
	protected AfpFileOpener createFileOpener() {
		return new AfpFileOpener( getPageView() );
	}

	 /**
     * No configurable options for now.
     *
     * @param p p
     */
    void writeProperties(java.util.Properties p) {
    
    }

    /**
     * No configurable options for now.
     *
     * @param p p
     */
    void readProperties(java.util.Properties p) {
    
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("afpViewer");
    }

}
