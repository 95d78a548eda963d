package com.belsatro.jadice.netbeans.utilities;

import com.belsatro.jadice.format.modca.internal.resource.config.ResourceMap;

/**
 * A shared interface for all classes which want
 * to present a coherent GUI for selecting resource 
 * profiles.
 *
 */
public interface ResourceProfileSelector {
    
    /**
     * Returns the currently selected resource profile
     * @return The currently selected resource profile
     */
    public ResourceMap getSelectedProfile();
}
