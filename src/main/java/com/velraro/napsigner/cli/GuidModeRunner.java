/*
 * Signs every file in a received package and posts the signatures back. Each file is
 * Base64-decoded and checked against its SHA-256 before the user is asked to confirm and before
 * any card session is opened, so bad input aborts without touching the card. One session then
 * signs the decoded bytes in package order, and the certificate from the first signature goes into
 * the result body. That body is built once and re-posted unchanged while the server answers RETRY
 * and the user agrees.
 */
package com.velraro.napsigner.cli;

import com.velraro.napsigner.card.CardPresence;
import com.velraro.napsigner.card.CardSession;
import com.velraro.napsigner.card.CardSessionFactory;
import com.velraro.napsigner.card.SignResult;
import com.velraro.napsigner.client.PackageClient;
import com.velraro.napsigner.client.dto.PackageFile;
import com.velraro.napsigner.client.dto.ResultFile;
import com.velraro.napsigner.client.dto.ResultRequest;
import com.velraro.napsigner.client.dto.ResultResponse;
import com.velraro.napsigner.client.dto.SignPackage;
import com.velraro.napsigner.client.dto.SubmissionStatus;
import com.velraro.napsigner.core.FileLog;
import com.velraro.napsigner.core.SignAbortedException;
import com.velraro.napsigner.pin.PinProvider;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class GuidModeRunner {
    private final PackageClient client;
    private final CardSessionFactory cardFactory;
    private final PinProvider pinProvider;
    private final Confirmer confirmer;

    public GuidModeRunner(PackageClient client, CardSessionFactory cardFactory,
                          PinProvider pinProvider, Confirmer confirmer) {
        this.client = client;
        this.cardFactory = cardFactory;
        this.pinProvider = pinProvider;
        this.confirmer = confirmer;
    }

    public ResultResponse run(SignPackage pkg) {
        String guid = pkg.guid();
        // A null or empty file list aborts here. Without this check certDer would stay null, and
        // Base64 encoding of null throws a NullPointerException.
        if (pkg.files() == null || pkg.files().isEmpty()) {
            throw new SignAbortedException("пакетът не съдържа файлове");
        }
        FileLog.log("D1/D6 подпис (CMS PKCS#7 detached над целите файлове): guid=" + guid
                + " файлове=" + pkg.files().size());
        // decodedFiles is filled in the same order as pkg.files(). The signing loop relies on
        // index i pointing to the same file in both lists.
        List<byte[]> decodedFiles = new ArrayList<>(pkg.files().size());
        for (PackageFile file : pkg.files()) {
            byte[] bytes = decode(file);
            // The comparison ignores case, so a digest written in upper-case or lower-case hex in
            // the package both match.
            if (!Sha256.hex(bytes).equalsIgnoreCase(file.sha256())) {
                throw new SignAbortedException("sha256 несъответствие за " + file.fileName()
                        + " — прекратено преди достъп до картата");
            }
            FileLog.log("  ще подпиша '" + file.fileName() + "' " + bytes.length + "B sha256=" + file.sha256());
            decodedFiles.add(bytes);
        }
        if (!confirmer.confirm(pkg.confirmText())) {
            throw new SignAbortedException("прекратено от потребителя");
        }
        FileLog.log("карта преди подпис: " + CardPresence.probe());
        List<ResultFile> signedFiles = new ArrayList<>();
        // Only the first result's certificate is kept. The certificates of later results are not
        // compared against it.
        byte[] certDer = null;
        try (CardSession session = cardFactory.open(pinProvider)) {
            for (int i = 0; i < pkg.files().size(); i++) {
                PackageFile file = pkg.files().get(i);
                SignResult result = session.sign(decodedFiles.get(i));
                if (certDer == null) {
                    certDer = result.certDer();
                }
                FileLog.log("  подписан '" + file.fileName() + "' → PKCS#7 detached "
                        + result.pkcs7Der().length + "B");
                signedFiles.add(new ResultFile(file.fileName(), file.sha256(),
                        Base64.getEncoder().encodeToString(result.pkcs7Der())));
            }
        }
        ResultRequest body = new ResultRequest(signedFiles, Base64.getEncoder().encodeToString(certDer));
        ResultResponse response = client.postResult(guid, body);
        // Status is tested first, so the user is only asked when the answer is RETRY. If the user
        // declines, the RETRY response itself is returned. Retries re-send the same body, so the
        // card is never used again.
        while (response.status() == SubmissionStatus.RETRY
                && confirmer.confirm("НАП временно недостъпен — повторно изпращане без ново подписване?")) {
            response = client.postResult(guid, body);
        }
        return response;
    }

    /**
     * Malformed Base64 becomes a SignAbortedException that names the file. The original
     * IllegalArgumentException is not attached.
     */
    private static byte[] decode(PackageFile file) {
        try {
            return Base64.getDecoder().decode(file.contentBase64());
        } catch (IllegalArgumentException e) {
            throw new SignAbortedException("невалиден base64 за " + file.fileName());
        }
    }
}
