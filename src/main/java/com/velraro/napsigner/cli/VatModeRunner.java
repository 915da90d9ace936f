/*
 * Checks the VAT digest carried in a sign package, asks the user to confirm, signs that 20-byte
 * SHA-1 digest on the card as a detached PKCS#7 signature, and posts the result through
 * PackageClient.postVatSign. The order matters: the digest is decoded and checked before the user
 * is asked, the card session opens only after the user confirms, and the session is closed before
 * the network call. The runner holds no state between calls beyond the four collaborators it is
 * given.
 */
package com.velraro.napsigner.cli;

import com.velraro.napsigner.card.CardPresence;
import com.velraro.napsigner.card.CardSession;
import com.velraro.napsigner.card.CardSessionFactory;
import com.velraro.napsigner.client.PackageClient;
import com.velraro.napsigner.client.dto.ResultResponse;
import com.velraro.napsigner.client.dto.SignPackage;
import com.velraro.napsigner.client.dto.VatSignBody;
import com.velraro.napsigner.client.dto.VatSignRequest;
import com.velraro.napsigner.core.FileLog;
import com.velraro.napsigner.core.SignAbortedException;
import com.velraro.napsigner.pin.PinProvider;
import com.velraro.napsigner.vat.VatSigner;

import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;

/**
 * ДДС подписване: декодира SHA-1 дайджеста {@code d20} от пакета, подписва го
 * с картата чрез {@link com.velraro.napsigner.vat.VatSigner#signDetached}
 * (детачнат PKCS#7) и праща получения подпис към сървъра, който сглобява .VAT.
 */
public final class VatModeRunner {

    private final PackageClient client;
    private final CardSessionFactory cardFactory;
    private final PinProvider pinProvider;
    private final Confirmer confirmer;

    public VatModeRunner(PackageClient client, CardSessionFactory cardFactory,
                         PinProvider pinProvider, Confirmer confirmer) {
        this.client = client;
        this.cardFactory = cardFactory;
        this.pinProvider = pinProvider;
        this.confirmer = confirmer;
    }

    /**
     * Validation and confirmation failures throw SignAbortedException before any card session is
     * opened or any request is sent to the server.
     */
    public ResultResponse run(SignPackage pkg) {
        VatSignRequest vat = pkg.vat();
        // A missing vat section, a null digest and a blank digest are all rejected with the same
        // message.
        if (vat == null || vat.digestBase64() == null || vat.digestBase64().isBlank()) {
            throw new SignAbortedException("ДДС заявката не съдържа дайджест за подписване");
        }
        byte[] d20;
        try {
            d20 = Base64.getDecoder().decode(vat.digestBase64());
        } catch (IllegalArgumentException e) {
            throw new SignAbortedException("невалиден base64 за ДДС дайджест");
        }
        // Only SHA-1-sized input passes this check: a base64 string holding a 32-byte SHA-256
        // value decodes without error but is refused here.
        if (d20.length != 20) {
            throw new SignAbortedException("ДДС дайджестът не е 20 байта (SHA-1)");
        }
        FileLog.log("ДДС подпис (detached signer над SHA1 d20, бекендът сглобява .VAT): guid="
                + pkg.guid() + " d20=" + HexFormat.of().formatHex(d20));

        // Declining the prompt aborts the run before cardFactory.open is called, so no PIN is
        // requested and the card is never touched.
        if (!confirmer.confirm(pkg.confirmText())) {
            throw new SignAbortedException("прекратено от потребителя");
        }

        FileLog.log("карта преди подпис: " + CardPresence.probe());
        byte[] sigDer;
        // Try-with-resources closes the session whether signing returns or throws, so the card is
        // released before the HTTP POST starts.
        try (CardSession session = cardFactory.open(pinProvider)) {
            VatSigner signer = session.vatSigner();
            sigDer = signer.signDetached(d20, new Date());
        }
        FileLog.log("ДДС d20 подписан → PKCS#7 detached " + sigDer.length + "B");
        // The DER signature is sent base64-encoded. The server's ResultResponse is returned as it
        // is, including a 410 terminal result, which PackageClient parses instead of throwing.
        return client.postVatSign(pkg.guid(),
                new VatSignBody(Base64.getEncoder().encodeToString(sigDer)));
    }
}
