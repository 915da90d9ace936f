/*
 * Checks that mapKeystoreLoadFailure reports a wrong PIN only when a FailedLoginException sits in
 * the cause chain of the keystore load failure, here two levels down under a ProviderException.
 */
package com.velraro.napsigner.card;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.velraro.napsigner.core.WrongPinException;

import java.io.IOException;
import java.security.ProviderException;

import javax.security.auth.login.FailedLoginException;

import org.junit.jupiter.api.Test;

class Pkcs11CardSessionFactoryTest {

    @Test
    void onlyAFailedLoginInTheCauseChainIsAWrongPin() {
        IOException rejected = new IOException("load failed", new ProviderException(new FailedLoginException()));
        // Same nesting with a device error text and no FailedLoginException, which must map to
        // some other failure than a wrong PIN.
        IOException broken = new IOException("load failed", new ProviderException("CKR_DEVICE_ERROR"));

        assertInstanceOf(WrongPinException.class, Pkcs11CardSessionFactory.mapKeystoreLoadFailure(rejected));
        assertFalse(Pkcs11CardSessionFactory.mapKeystoreLoadFailure(broken) instanceof WrongPinException);
    }
}
