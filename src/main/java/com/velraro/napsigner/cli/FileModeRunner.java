/*
 * Signs one local file with a card session and writes the PKCS#7 DER bytes and the signer
 * certificate DER bytes, each Base64-encoded, to two output files. The session is opened through
 * the PIN provider before the input is read.
 */
package com.velraro.napsigner.cli;

import com.velraro.napsigner.card.CardSession;
import com.velraro.napsigner.card.CardSessionFactory;
import com.velraro.napsigner.card.SignResult;
import com.velraro.napsigner.core.NapSignerException;
import com.velraro.napsigner.pin.PinProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

public final class FileModeRunner {
    private final CardSessionFactory cardFactory;
    private final PinProvider pinProvider;

    public FileModeRunner(CardSessionFactory cardFactory, PinProvider pinProvider) {
        this.cardFactory = cardFactory;
        this.pinProvider = pinProvider;
    }

    public void run(Path input, Path outPkcs7, Path outCert) {
        // Try-with-resources closes the session on every exit path, including the
        // NapSignerExceptions that wrap read or write failures. A missing input file is reported
        // only after the card session has been opened.
        try (CardSession session = cardFactory.open(pinProvider)) {
            byte[] data;
            try {
                data = Files.readAllBytes(input);
            } catch (IOException e) {
                throw new NapSignerException("не може да се прочете файлът " + input + ": " + e.getMessage(), e);
            }
            SignResult result = session.sign(data);
            try {
                // Each output file holds a single Base64 line with no trailing newline. If the
                // second write fails, the PKCS#7 file has already been written.
                Files.writeString(outPkcs7, Base64.getEncoder().encodeToString(result.pkcs7Der()));
                Files.writeString(outCert, Base64.getEncoder().encodeToString(result.certDer()));
            } catch (IOException e) {
                throw new NapSignerException("не може да се запишат изходните файлове: " + e.getMessage(), e);
            }
        }
    }
}
