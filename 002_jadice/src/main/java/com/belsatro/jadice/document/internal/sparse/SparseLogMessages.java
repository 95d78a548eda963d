/*
 * Log message IDs for the sparse document component; its one constant tags failures to materialize
 * a page.
 */
package com.belsatro.jadice.document.internal.sparse;

import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.internal.msgrepo.MessageComponentID;
import com.belsatro.util.log.qualified.MessageID;

@MessageComponentID("DOCP.CORE.SPARSE")
public enum SparseLogMessages implements MessageID {

	@LogMessage("Failed to materialize a page")
	MATERIALIZATION_FAILED;

	/**
	 * Built when the class is initialized, from the product id followed by ".CORE.SPARSE".
	 */
	public final static String COMPONENT_ID = ProductInformation.getProductId() + ".CORE.SPARSE";

	public String getComponentID() {
		return COMPONENT_ID;
	}
}
