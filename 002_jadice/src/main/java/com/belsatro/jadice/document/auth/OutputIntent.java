package com.belsatro.jadice.document.auth;

import com.belsatro.jadice.document.Intent;

/**
 * <p>
 * This intent might be inquired before an object is presented in actual form
 * via i.e. export or printing.
 * </p>
 * <p>
 * Permissions can be set on the document and on page segments (via a
 * {@link PageSegmentAuthorizer}
 * </p>
 */
public class OutputIntent implements Intent {

}
