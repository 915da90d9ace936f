package com.velraro.napsigner.card;

import com.velraro.napsigner.vat.VatDetachedSigner;
import com.velraro.napsigner.vat.VatSigner;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

/**
 * A card session bound to an open PKCS#11 token and a selected signing key +
 * cert. The PIN was already verified when this was constructed (inside
 * {@link Pkcs11CardSessionFactory}), so {@link #sign} operates with the key
 * usable.
 */
public final class Pkcs11CardSession implements CardSession {

    private final Provider provider;
    private final PrivateKey key;
    private final X509Certificate cert;

    /**
     * Package-private and built only by the factory after the PIN login, so key is usable from the
     * start.
     */
    Pkcs11CardSession(Provider provider, PrivateKey key, X509Certificate cert) {
        this.provider = provider;
        this.key = key;
        this.cert = cert;
    }

    @Override
    public SignResult sign(byte[] data) {
        return CmsSigner.signDetached(data, key, cert, provider);
    }

    @Override
    public VatSigner vatSigner() {
        // Bind a VatSigner to this open session's key/cert/provider.
        return (content, signingTime) ->
                VatDetachedSigner
                        .signDetached(content, key, cert, provider, signingTime);
    }

    /**
     * The provider that the factory added to Security stays registered after close.
     */
    @Override
    public void close() {
        // Nothing to release.
    }
}
