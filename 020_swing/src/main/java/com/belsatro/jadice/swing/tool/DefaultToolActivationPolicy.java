package com.belsatro.jadice.swing.tool;

import java.util.List;

/**
 * A simple activation policy that always selects the
 * first entry in the list of activation candidates.
 * 
 */
public class DefaultToolActivationPolicy implements ToolActivationPolicy {

	@Override
	public ActivationCandidate electActiveTool(List<ActivationCandidate> candidates, EditEvent event, ToolManager toolManager) {
		// Returns null when there are no candidates; a null list is not accepted.
		if (!candidates.isEmpty()) {
			return candidates.get(0);
		}
		
		return null;
	}
	
	@Override
	public ActivationCandidate electFeedback(List<ActivationCandidate> candidates, EditEvent event, ToolManager toolManager) {
		// Same rule as for activation: the first candidate, or null when the list is empty.
		if (!candidates.isEmpty()) {
			return candidates.get(0);
		}
		
		return null;
	}
}
