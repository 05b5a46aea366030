/*
 * Converts between JSON text and the license data objects used by the billing code. Each decode
 * method parses the text into a map with JsonUtils.JsonTextHelper, then passes the map to a fresh
 * mapper's fromRaw. Any SyncException2 from parsing or mapping is rethrown as SyncCauseException.
 * Encoding goes the other way: a mapper turns the object into a map, and the shared JsonCodec
 * writes it as text. The ProductIdParser is held only so it can be handed to the mapper for
 * purchased licenses.
 */
package com.sylalor.colornote.license;

import com.sylalor.colornote.license2.LicensePurchased;
import com.sylalor.colornote.license2.LicensePurchasedMapper;
import com.sylalor.colornote.license2.ProductCatalog;
import com.sylalor.colornote.license2.ProductCatalogMapper;
import com.sylalor.colornote.sync.SyncException2;
import com.sylalor.colornote.sync.json.JsonCodec;
import com.sylalor.colornote.sync.json.JsonUtils;
import com.sylalor.commons.inapppurchase.billing.datatypes.InAppPurchaseData;
import com.sylalor.commons.inapppurchase.billing.datatypes.InAppPurchaseDataMapper;
import com.sylalor.commons.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;
import com.sylalor.commons.inapppurchase.billing.datatypes.InAppPurchaseDataSignedMapper;
import com.sylalor.commons.inapppurchase.billing.datatypes.LicenseAPIError;
import com.sylalor.commons.inapppurchase.billing.datatypes.LicenseAPIErrorMapper;
import app.billing.BillingListener;
import app.billing.PurchaseLookup;
import app.billing.SyncCauseException;
import app.db.convert.Converter;

import java.util.Map;

public class LicenseDataCodec implements PurchaseLookup {

    /**
     * Used only by encodeSignedData; decoding goes through JsonUtils instead.
     */
    private final JsonCodec jsonWriter;

    /**
     * Given to each LicensePurchasedMapper built in decodeLicenseInfo.
     */
    private final ProductIdParser productIdParser;

    /**
     * Package-private: LicenseRpcFactory builds one instance and shares it between LicenseRpc and
     * SignedLicenseDecoder.
     */
    LicenseDataCodec(ProductIdParser productIdParser) {
        this.jsonWriter = new JsonCodec(true);
        this.productIdParser = productIdParser;
    }

    @Override
    public InAppPurchaseData lookup(String purchase_info_json) throws SyncCauseException {
        final Converter<Map<String, Object>, InAppPurchaseData> decoder = new InAppPurchaseDataMapper();
        try {
            Map<String, Object> datamap = JsonUtils.JsonTextHelper.parseObject(purchase_info_json);
            InAppPurchaseData data = decoder.fromRaw(datamap);
            return data;
        } catch (SyncException2 e) {
            throw new SyncCauseException(e);
        }
    }

    /**
     * Produces the JSON body that LicenseRpc.exchangeLicense posts. It holds the store's purchase
     * JSON and its signature.
     */
    public String encodeSignedData(InAppPurchaseDataSigned signedData) {
        Map<String, Object> signedDataMap = new InAppPurchaseDataSignedMapper().encode(signedData);

        String text = jsonWriter.encode(signedDataMap);
        return text;
    }

    /**
     * Delegates to decodeLicenseInfo, so the object returned is always a LicensePurchased typed as
     * BillingListener. SignedLicenseDecoder.decodeSigned casts it back to the type the caller asks
     * for.
     */
    public BillingListener decodeLicense(String text) throws SyncCauseException {
        return decodeLicenseInfo(text);
    }

    /**
     * Decodes the body of a failed HTTP response; LicenseRpc.checkErrorResponse throws the
     * resulting code.
     */
    public LicenseAPIError decodeLicenseError(String text) throws SyncCauseException {
        final Converter<Map<String, Object>, LicenseAPIError> decoder = new LicenseAPIErrorMapper();
        try {
            Map<String, Object> datamap = JsonUtils.JsonTextHelper.parseObject(text);
            LicenseAPIError data = decoder.fromRaw(datamap);
            return data;
        } catch (SyncException2 e) {
            throw new SyncCauseException(e);
        }
    }

    /**
     * Payload text of a verified license token, as returned by the signature verifier, is decoded
     * here into a LicensePurchased.
     */
    public LicensePurchased decodeLicenseInfo(String text) throws SyncCauseException {
        final Converter<Map<String, Object>, LicensePurchased> decoder = new LicensePurchasedMapper(productIdParser);
        try {
            Map<String, Object> datamap = JsonUtils.JsonTextHelper.parseObject(text);
            LicensePurchased data = decoder.fromRaw(datamap);
            return data;
        } catch (SyncException2 e) {
            throw new SyncCauseException(e);
        }
    }

    public ProductCatalog decodeProductCatalog(String text) throws SyncCauseException {
        final Converter<Map<String, Object>, ProductCatalog> decoder = new ProductCatalogMapper();
        try {
            Map<String, Object> datamap = JsonUtils.JsonTextHelper.parseObject(text);
            ProductCatalog data = decoder.fromRaw(datamap);
            return data;
        } catch (SyncException2 e) {
            throw new SyncCauseException(e);
        }
    }

    /**
     * Unwraps a response body that is a single JSON string value into the Java string.
     * readRequiredText rejects a null result.
     */
    String toJsonText(String text) throws SyncCauseException {
        try {
            return JsonUtils.JsonTextHelper.parseString(text);
        } catch (SyncException2 e) {
            throw new SyncCauseException(e);
        }
    }

}
