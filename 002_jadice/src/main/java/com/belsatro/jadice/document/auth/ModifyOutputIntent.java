package com.belsatro.jadice.document.auth;

import com.belsatro.jadice.document.Intent;

/**
 * <p>
 * This intent might be inquired when an object is about to be
 * modified/transformed for i.e. Export or printing.
 * </p>
 * <p>
 * Permissions can be set on the document and on page segments (via a
 * {@link PageSegmentAuthorizer}
 * </p>
 */
public class ModifyOutputIntent implements Intent {

}
