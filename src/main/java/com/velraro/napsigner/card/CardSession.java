package com.velraro.napsigner.card;

import com.velraro.napsigner.vat.VatSigner;

/**
 * An open smart-card session that produces CMS signatures. The PIN is verified
 * once when the session is opened (see {@link CardSessionFactory#open}); the
 * private key never leaves the token. Closable so PKCS#11 handles are tidy.
 */
public interface CardSession extends AutoCloseable {

    /** Detached-sign {@code data}. Returns the CMS blob + signer cert DER. */
    SignResult sign(byte[] data);

    /**
     * A {@link com.velraro.napsigner.vat.VatSigner} bound to this open session
     * (same key, already-verified PIN).
     */
    VatSigner vatSigner();

    /**
     * Narrowed to throw no checked exception, so try-with-resources callers need no catch block.
     */
    @Override void close();
}
