/*
 * Runs as a download service. When created, it opens two local stores, exposes them and itself
 * through static getters, and loads an RSA key for checking downloaded files. The getters return
 * null, and verifyFile returns false, until onCreate has run.
 */
package com.dorvira.spicedownloader;

import android.util.Base64;

import download.NetworkChecker;
import download.ResumeStore;
import download.VersionDatabase;

import com.dorvira.cabal.androidtv.RawRes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.io.IOUtils;

import network.ConnectionChecker;
import service.DownloadServiceBase;

public class PatchService extends DownloadServiceBase
{
    private static ResumeStore historyDb;
    private static VersionDatabase versionDb;
    private static PatchService instance;
    /**
     * One Signature object is shared by every verifyFile call and reset at the start of each call,
     * so calls must not overlap. It stays null if initVerifier fails.
     */
    private Signature signatureVerifier;
    private PublicKey publicKey;
    
    public static ResumeStore getHistoryDb() { return historyDb; }
    public static PatchService getInstance() { return instance; }
    public static VersionDatabase getVersionDb() { return versionDb; }

    // Loads the RSA public key from the raw resources; failures leave the verifier unset.
    private void initVerifier() {
        try {
            // X509EncodedKeySpec expects the key bytes in X.509 SubjectPublicKeyInfo encoding.
            byte[] keyBytes = IOUtils.toByteArray(getResources().openRawResource(RawRes.patchPublicKey));
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(pubKeySpec);
            signatureVerifier = Signature.getInstance("SHA256withRSA");
            signatureVerifier.initVerify(publicKey);
        }
        catch (Exception e)
        {
        }
    }

    // Checks the file against a Base64 (no wrap) SHA256withRSA signature.
    public boolean verifyFile(File file, String key) {
        BufferedInputStream bis = null;
        try {
            signatureVerifier.initVerify(publicKey); // starts anew: no data left from an earlier file
            bis = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[4096];
            while (true) {
                int readed = bis.read(buffer);
                // read returns -1 only at the end of the stream. Every chunk of up to 4096 bytes
                // is fed in order before the signature is checked.
                if (readed != -1) signatureVerifier.update(buffer, 0, readed);
                else return signatureVerifier.verify(Base64.decode(key.getBytes(), 2));
            }
        }
        catch (Exception e) {
            // Any failure gives false, for example a missing file, bad Base64, a null key, or a
            // null verifier left by a failed initVerifier.
            return false;
        }
        finally {
            if (bis != null) {
                try {
                    bis.close();
                }
                catch (Exception e) {
                    // A return inside finally replaces the result of the try block, so a failed
                    // close gives false even after a successful verify.
                    return false;
                }
            }
        }
    }

    @Override
    protected ConnectionChecker createConnectionChecker() {
        return new NetworkChecker();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        historyDb = new ResumeStore(this, "history.db", null, 1);
        versionDb = new VersionDatabase(this, "version.db", null, 1);
        instance = this;
        // Until this runs, verifyFile returns false.
        initVerifier();
    }

    @Override
    public void onDestroy() {
        historyDb.close();
        versionDb.close();
        super.onDestroy();
    }
}
