/*
 * Turns a signed license token into a typed LicenseToken. The verifier checks the signature and
 * returns the payload text, the shared data codec decodes that payload, and the result is cast to
 * the requested class. The original token string is kept beside the decoded value. Signature and
 * format failures become PurchaseException; decode and cast failures become SyncCauseException.
 */
package com.sylalor.colornote.license;

import com.sylalor.colornote.jws.api.JwsVerifier;
import com.sylalor.colornote.jws.error.InvalidJwsException;
import com.sylalor.colornote.jws.error.JwsCryptoException;
import com.sylalor.colornote.jws.error.JwsFormatException;
import com.sylalor.commons.inapppurchase.billing.datatypes.LicenseToken;
import app.billing.BillingListener;
import app.billing.BillingService;
import app.billing.PurchaseException;
import app.billing.SyncCauseException;

import java.security.SignatureException;

public class SignedLicenseDecoder {

    private final JwsVerifier verifier;
    private final LicenseDataCodec dataCodec;

    public SignedLicenseDecoder(JwsVerifier verifier, LicenseDataCodec dataCodec) {
        this.verifier = verifier;
        this.dataCodec = dataCodec;
    }

    /**
     * Goes through decodeLicense, so the payload is decoded as a LicensePurchased and must be an
     * instance of type to pass the cast.
     */
    public <T extends BillingListener> LicenseToken<T> decodeSigned(String license, Class<T> type)
            throws SyncCauseException, PurchaseException {
            final String licenseInfoText = verifySignature(license);
            final BillingListener unsafeLicenseInfo = dataCodec.decodeLicense(licenseInfoText);
            final T licenseInfo = castLicense(unsafeLicenseInfo, type);
            return new LicenseToken<T>(license, licenseInfo);
    }

    /**
     * Class.cast lets null through unchanged. A value of the wrong class becomes
     * SyncCauseException.
     */
    protected <T extends BillingListener> T castLicense(BillingListener licenseInfo, Class<T> type) throws SyncCauseException {
        try {
            return type.cast(licenseInfo);
        } catch (ClassCastException e) {
            throw new SyncCauseException(e);
        }
    }

    /**
     * LicenseRpc calls this with LicensePurchased.class for both exchange and update responses.
     */
    public <T extends BillingService> LicenseToken<T> decodeSignedEntry(String license, Class<T> type)
            throws SyncCauseException, PurchaseException {
            final String licenseInfoText = verifySignature(license);
            final BillingService unsafeLicenseInfo = dataCodec.decodeLicenseInfo(licenseInfoText);
            final T licenseInfo = castLicense(unsafeLicenseInfo, type);
            return new LicenseToken<T>(license, licenseInfo);
    }

    /**
     * Every failure the verifier can raise is reported to callers as PurchaseException, including
     * any RuntimeException, so no unchecked error escapes from verification.
     */
    protected String verifySignature(String license) throws PurchaseException {
        try {
            final String licenseInfoText = verifier.verify(license);
            return licenseInfoText;
        } catch (SignatureException | JwsFormatException | InvalidJwsException e) {
            throw new PurchaseException(e);
        } catch (RuntimeException e) {
            throw new PurchaseException(e);
        } catch (JwsCryptoException e) {
            throw new PurchaseException(e);
        }
    }

}
