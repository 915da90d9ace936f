package com.velraro.napsigner.vat;

import java.util.Date;

/**
 * Produces CMS {@code SignedData} with a <strong>detached</strong> signature.
 */
@FunctionalInterface
public interface VatSigner {

	/**
	 * Returns the encoded SignedData without content; callers must keep the content for
	 * verification.
	 */
	byte[] signDetached(byte[] content, Date signingTime);
}
